/*
 * Converts ISO 639-2 bibliographic language codes to their terminology forms, so both variants of
 * a language end up as the same code.
 */
package com.peldavo.nplayer.utils;

public class LanguageCodes {
    /**
     * Matching ignores case, but the returned codes are lowercase; for example, "GER" becomes
     * "deu". Terminology codes such as "deu", and codes of other lengths, fall through unmatched.
     * A null argument throws NullPointerException.
     */
    public static String normalizeLanguageCode(String language)
    {
        if(language.equalsIgnoreCase("alb"))
            return "sqi";
        if(language.equalsIgnoreCase("arm"))
            return "hye";
        if(language.equalsIgnoreCase("tib"))
            return "bod";
        if(language.equalsIgnoreCase("bur"))
            return "mya";
        if(language.equalsIgnoreCase("cze"))
            return "ces";
        if(language.equalsIgnoreCase("chi"))
            return "zho";
        if (language.equalsIgnoreCase("wel"))
            return "cym";
        if (language.equalsIgnoreCase("cze"))
            return "ces";
        if (language.equalsIgnoreCase("ger"))
            return "deu";
        if (language.equalsIgnoreCase("dut"))
            return "nld";
        if (language.equalsIgnoreCase("gre"))
            return "ell";
        if (language.equalsIgnoreCase("baq"))
            return "eus";
        if (language.equalsIgnoreCase("per"))
            return "fas";
        if (language.equalsIgnoreCase("fre"))
            return "fra";
        if (language.equalsIgnoreCase("geo"))
            return "kat";
        if (language.equalsIgnoreCase("ice"))
            return "isl";
        if (language.equalsIgnoreCase("mac"))
            return "mkd";
        if (language.equalsIgnoreCase("mao"))
            return "mri";
        if (language.equalsIgnoreCase("may"))
            return "msa";
        if (language.equalsIgnoreCase("rum"))
            return "ron";
        if (language.equalsIgnoreCase("slo"))
            return "slk";

        // Reached by any code not listed, and returned exactly as passed, so "ENG" stays uppercase
        // while "GER" came back lowercase.
        return language;
    }
}
