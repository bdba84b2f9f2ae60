package com.zallaren.bluetoothheadsetconnector;

public final class R {

    private R() {
    }

    public static final class color {
        public static final int purple_200 = 2131034823;
        public static final int purple_500 = 2131034824;
        public static final int purple_700 = 2131034825;
        public static final int teal_200 = 2131034839;
        public static final int teal_700 = 2131034840;

        public static final int Green = 2131034164;
        public static final int Snow = 2131034239;
        public static final int Ivory = 2131034170;
        public static final int Silver = 2131034235;

        public static final int AliceBlue = 2131034112;
        public static final int AntiqueWhite = 2131034113;
        public static final int Aqua = 2131034114;
        public static final int Aquamarine = 2131034115;
        public static final int Azure = 2131034116;
        public static final int Beige = 2131034117;
        public static final int Bisque = 2131034118;
        public static final int Black = 2131034119;
        public static final int BlanchedAlmond = 2131034120;
        public static final int Blue = 2131034121;
        public static final int BlueViolet = 2131034122;
        public static final int Brown = 2131034123;
        public static final int BurlyWood = 2131034124;
        public static final int CadetBlue = 2131034125;
        public static final int Chartreuse = 2131034126;
        public static final int Chocolate = 2131034127;
        public static final int Coral = 2131034128;
        public static final int CornflowerBlue = 2131034129;
        public static final int Cornsilk = 2131034130;
        public static final int Crimson = 2131034131;
        public static final int Cyan = 2131034132;
        public static final int DarkBlue = 2131034133;
        public static final int DarkCyan = 2131034134;
        public static final int DarkGoldenrod = 2131034135;
        public static final int DarkGray = 2131034136;
        public static final int DarkGreen = 2131034137;
        public static final int DarkKhaki = 2131034138;
        public static final int DarkMagenta = 2131034139;
        public static final int DarkOliveGreen = 2131034140;
        public static final int DarkOrange = 2131034141;
        public static final int DarkOrchid = 2131034142;
        public static final int DarkRed = 2131034143;
        public static final int DarkSalmon = 2131034144;
        public static final int DarkSeaGreen = 2131034145;
        public static final int DarkSlateBlue = 2131034146;
        public static final int DarkSlateGray = 2131034147;
        public static final int DarkTurquoise = 2131034148;
        public static final int DarkViolet = 2131034149;
        public static final int DeepPink = 2131034150;
        public static final int DeepSkyBlue = 2131034151;
        public static final int DimGray = 2131034152;
        public static final int DodgerBlue = 2131034153;
        public static final int Enrolled = 2131034154;
        public static final int FireBrick = 2131034155;
        public static final int FloralWhite = 2131034156;
        public static final int ForestGreen = 2131034157;
        public static final int Fuchsia = 2131034158;
        public static final int Gainsboro = 2131034159;
        public static final int GhostWhite = 2131034160;
        public static final int Gold = 2131034161;
        public static final int Goldenrod = 2131034162;
        public static final int Gray = 2131034163;
        public static final int GreenYellow = 2131034165;
        public static final int Honeydew = 2131034166;
        public static final int HotPink = 2131034167;
        public static final int IndianRed = 2131034168;
        public static final int Indigo = 2131034169;
        public static final int Khaki = 2131034171;
        public static final int Lavender = 2131034172;
        public static final int LavenderBlush = 2131034173;
        public static final int LawnGreen = 2131034174;
        public static final int LemonChiffon = 2131034175;
        public static final int LightBlue = 2131034176;
        public static final int LightCoral = 2131034177;
        public static final int LightCyan = 2131034178;
        public static final int LightGoldenrodYellow = 2131034179;
        public static final int LightGreen = 2131034180;
        public static final int LightGrey = 2131034181;
        public static final int LightPink = 2131034182;
        public static final int LightSalmon = 2131034183;
        public static final int LightSeaGreen = 2131034184;
        public static final int LightSkyBlue = 2131034185;
        public static final int LightSlateGray = 2131034186;
        public static final int LightSteelBlue = 2131034187;
        public static final int LightYellow = 2131034188;
        public static final int Lime = 2131034189;
        public static final int LimeGreen = 2131034190;
        public static final int Linen = 2131034191;
        public static final int Magenta = 2131034192;
        public static final int Maroon = 2131034193;
        public static final int MediumAquamarine = 2131034194;
        public static final int MediumBlue = 2131034195;
        public static final int MediumOrchid = 2131034196;
        public static final int MediumPurple = 2131034197;
        public static final int MediumSeaGreen = 2131034198;
        public static final int MediumSlateBlue = 2131034199;
        public static final int MediumSpringGreen = 2131034200;
        public static final int MediumTurquoise = 2131034201;
        public static final int MediumVioletRed = 2131034202;
        public static final int MidnightBlue = 2131034203;
        public static final int MintCream = 2131034204;
        public static final int MistyRose = 2131034205;
        public static final int Moccasin = 2131034206;
        public static final int NavajoWhite = 2131034207;
        public static final int Navy = 2131034208;
        public static final int OldLace = 2131034209;
        public static final int Olive = 2131034210;
        public static final int OliveDrab = 2131034211;
        public static final int Orange = 2131034212;
        public static final int OrangeRed = 2131034213;
        public static final int Orchid = 2131034214;
        public static final int PaleGoldenrod = 2131034215;
        public static final int PaleGreen = 2131034216;
        public static final int PaleTurquoise = 2131034217;
        public static final int PaleVioletRed = 2131034218;
        public static final int PapayaWhip = 2131034219;
        public static final int PeachPuff = 2131034220;
        public static final int Peru = 2131034221;
        public static final int Pink = 2131034222;
        public static final int Plum = 2131034223;
        public static final int PowderBlue = 2131034224;
        public static final int Purple = 2131034225;
        public static final int Red = 2131034226;
        public static final int RosyBrown = 2131034227;
        public static final int RoyalBlue = 2131034228;
        public static final int SaddleBrown = 2131034229;
        public static final int Salmon = 2131034230;
        public static final int SandyBrown = 2131034231;
        public static final int SeaGreen = 2131034232;
        public static final int Seashell = 2131034233;
        public static final int Sienna = 2131034234;
        public static final int SkyBlue = 2131034236;
        public static final int SlateBlue = 2131034237;
        public static final int SlateGray = 2131034238;
        public static final int SpringGreen = 2131034240;
        public static final int SteelBlue = 2131034241;
        public static final int Tan = 2131034242;
        public static final int Teal = 2131034243;
        public static final int Thistle = 2131034244;
        public static final int Tomato = 2131034245;
        public static final int Turquoise = 2131034246;
        public static final int Violet = 2131034247;
        public static final int Wheat = 2131034248;
        public static final int White = 2131034249;
        public static final int WhiteSmoke = 2131034250;
        public static final int Yellow = 2131034251;
        public static final int YellowGreen = 2131034252;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_bt = 2131558401;
        public static final int ic_launcher_bt_foreground = 2131558402;
        public static final int ic_launcher_bt_round = 2131558403;
        public static final int ic_launcher_round = 2131558404;
    }

    public static final class drawable {
        public static final int splashscreen = 2131165342;

        public static final int ic_launcher_background = 2131165291;
        public static final int ic_launcher_bt_background = 2131165292;
        public static final int ic_launcher_foreground = 2131165293;
        public static final int back = 2131165272;
        public static final int border_iconlayout = 2131165273;
        public static final int border_settings = 2131165274;
        public static final int border_syncnow = 2131165275;
    }

    public static final class layout {

        public static final int activity_main = 2131427356;
        public static final int splash_screen = 2131427429;
        public static final int settings = 2131427428;
    }

    public static final class id {

        public static final int iconImageView = 2131230938;
        public static final int backSettings = 2131230809;
        public static final int deviceName = 2131230874;
        public static final int settings = 2131231099;
        public static final int status = 2131231134;
        public static final int syncNow = 2131231140;
        public static final int version = 2131231196;


        public static final int accountId = 2131230768;
        public static final int accountIdLayout = 2131230769;
        public static final int enterAccId = 2131230900;
        public static final int enterGatewayPassword = 2131230903;
        public static final int enterServerPath = 2131230904;
        public static final int gatewayPassword = 2131230920;
        public static final int gatewayPasswordLayout = 2131230921;
        public static final int mainContainer = 2131230967;
        public static final int serverPath = 2131231097;
        public static final int serverPathLayout = 2131231098;
        public static final int settingsTitle = 2131231100;
    }

    public static final class string {

        public static final int app_name = 2131689500;
    }

    public static final class style {

        public static final int roundedImageViewRounded = 2131756026;
    }
}
