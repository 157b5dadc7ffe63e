package com.zallevia.mpclient.util;

/**
 * Content filters for user names.
 */
public class ContentFilters {

    /**
     * Banned words, lower case.
     */
    public static final String[] bannedWords = {

            "pussy", "dick", "fuck", "sex", "lesbian", "cunt", "penis", "nude", "gay", "horny",
            "porn", "cock", "whore", "anal", "cum", "shemale", "femdom", "fag", "faggot", "shit", "bitch",
            "nigger", "nigga", "asshole", "ficken", "schlampe", "arschloch", "hure", "tits", "piss",
            "motherfucker", "nazi", "hitler", "racist", "deepthroat", "titties", "muschi", "rape",
            "pedo", "rapist", "puta", "madre", "dildo"
    };

    /**
     * Reserved names.
     */
    public static final String[] reservedNames = {

            "Dale", "Admin", "Administrator", "Owner", "Moderator", "Mod", "Developer", "Server", "Bot", "BinLaden", "Dart", "Darts3D", "Pool", "DalesPool", "DalePool", "AlQaida"
    };
}
