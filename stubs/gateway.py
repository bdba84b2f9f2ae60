#!/usr/bin/env python3
"""Stand-in for the console's HTTPS gateway: POST /mqttgateway/brokerurl, as BrokerValidator calls it.

It reads stubs/accounts.txt, decodes the twice-base64'd customerId, compares the SHA-512 of the
account's password with gatewayPassword and answers with a quoted string: the account's broker
("ssl:host:port"), INVALID PASSWORD, GATEWAY DISABLED, or INVALID REQUEST.
Usage: gateway.py PORT CERT_PEM KEY_PEM
"""
import base64
import hashlib
import http.server
import json
import os
import ssl
import sys

ACCOUNTS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "accounts.txt")


def accounts():
    found = {}
    with open(ACCOUNTS) as f:
        for line in f:
            fields = line.split()
            if fields and not fields[0].startswith("#"):
                found[fields[0]] = fields[1:]
    return found


def answer(body):
    try:
        request = json.loads(body)
        customer_id = base64.b64decode(base64.b64decode(request["customerId"])).decode()
        password_hash = request["gatewayPassword"]
    except (ValueError, KeyError, TypeError):
        return "INVALID REQUEST"
    account = accounts().get(customer_id)
    if account is None:
        return "INVALID REQUEST"
    password, broker, gateway = account
    if hashlib.sha512(password.encode()).hexdigest() != password_hash:
        return "INVALID PASSWORD"
    if gateway == "disabled":
        return "GATEWAY DISABLED"
    return broker


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/mqttgateway/brokerurl":
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        reply = json.dumps(answer(body)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)


if __name__ == "__main__":
    port, cert, key = int(sys.argv[1]), sys.argv[2], sys.argv[3]
    server = http.server.ThreadingHTTPServer(("localhost", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
