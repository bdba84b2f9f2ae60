#!/usr/bin/env bash
# Starts (or stops) what the app talks to: the gateway stand-in (gateway.py) on localhost:8443 and
# Debian's mosquitto on 127.0.0.1:1883 and :8883 (TLS). The certificate for localhost is made
# here with keytool; the app's JVM trusts it through stubs/run/truststore.p12.
set -euo pipefail
cd "$(dirname "$0")/.."
run=stubs/run
GATEWAY_PORT=${GATEWAY_PORT:-8443}

stop() {
    for name in gateway mosquitto; do
        if [ -f "$run/$name.pid" ]; then
            pid=$(cat "$run/$name.pid")
            kill "$pid" 2>/dev/null || true
            while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
            rm -f "$run/$name.pid"
        fi
    done
}

if [ "${1:-start}" = stop ]; then stop; exit 0; fi
stop
mkdir -p "$run"
if [ ! -f "$run/truststore.p12" ]; then
    rm -f "$run/gateway.p12"
    keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost -keystore "$run/gateway.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    keytool -exportcert -rfc -alias localhost -keystore "$run/gateway.p12" -storepass changeit -file "$run/cert.pem" >/dev/null 2>&1
    openssl pkcs12 -in "$run/gateway.p12" -nocerts -nodes -passin pass:changeit -out "$run/key.pem" 2>/dev/null
    keytool -importcert -noprompt -alias localhost -file "$run/cert.pem" -keystore "$run/truststore.p12" \
        -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
rm -f "$run/passwd"
touch "$run/passwd"
grep -v '^#' stubs/accounts.txt | while read -r id password _; do
    [ -n "$id" ] && mosquitto_passwd -b "$run/passwd" "$id" "$password"
done
mosquitto -c stubs/mosquitto.conf >/dev/null 2>&1 &
echo $! > "$run/mosquitto.pid"
python3 stubs/gateway.py "$GATEWAY_PORT" "$run/cert.pem" "$run/key.pem" >"$run/gateway.log" 2>&1 &
echo $! > "$run/gateway.pid"
for port in 1883 8883 "$GATEWAY_PORT"; do
    for _ in $(seq 50); do
        (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
        sleep 0.2
    done
done
