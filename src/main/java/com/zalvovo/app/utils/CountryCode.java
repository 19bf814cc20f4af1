/*
 * Maps lowercase two-letter ISO country codes to international calling codes without a plus sign,
 * for a fixed set of European countries plus Turkey and Russia. The table is built on the first
 * call and reused for every later lookup.
 */
package com.zalvovo.app.utils;

import java.util.Hashtable;

public class CountryCode
{
    private static Hashtable< String, String > countryCodes;

    public static String getCountryCode(final String isoCountryCode)
    {
        // Lazy fill: the first call pays the cost of building the table, and later calls skip
        // straight to the lookup.
        if (countryCodes == null)
        {
            countryCodes = new Hashtable<String, String>();
            countryCodes.put("at", "43");
            countryCodes.put("be", "32");
            countryCodes.put("hr", "385");
            countryCodes.put("cz", "420");
            countryCodes.put("dk", "45");
            countryCodes.put("fi", "358");
            countryCodes.put("fr", "33");
            countryCodes.put("de", "49");
            countryCodes.put("gr", "30");
            countryCodes.put("hu", "36");
            countryCodes.put("ie", "353");
            countryCodes.put("it", "39");
            countryCodes.put("nl", "31");
            countryCodes.put("no", "47");
            countryCodes.put("pl", "48");
            countryCodes.put("pt", "351");
            countryCodes.put("ru", "7");
            countryCodes.put("sk", "421");
            countryCodes.put("si", "386");
            countryCodes.put("es", "34");
            countryCodes.put("se", "46");
            countryCodes.put("ch", "41");
            countryCodes.put("tr", "90");
            countryCodes.put("ua", "380");
            countryCodes.put("gb", "44");
        }
        // The lookup is case-sensitive, so "DE" returns null, as does any unlisted code. A null
        // key throws, since Hashtable rejects null keys.
        return countryCodes.get(isoCountryCode);
    }
}
