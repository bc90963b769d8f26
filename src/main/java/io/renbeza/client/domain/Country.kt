package io.renbeza.client.domain

import io.renbeza.client.capitalize

import java.util.Currency
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * ISO 3166 defined common country codes,
 * and their default language and currency codes.
 *
 * Note: Aliases are not preserved, and a 1-to-1 bijection is created on the alphanumeric
 *       and numeric [alpha2], [alpha3] and [numeric] codes.
 */
public enum class Country(
    /** ISO-defined two-character country code. */
    public val alpha2: String,
    /** ISO-defined three-character country code. */
    public val alpha3: String,
    /** ISO-defined three-digit numeric country code. */
    public val numeric: Int,
    /** Two-character code of the sovereign country, or null for a sovereign country itself. */
    private val sovereignCode: String?,
    public val independent: Boolean = sovereignCode == null,
    vararg languageCodes: String
) {

    Afghanistan("AF", "AFG", 4, "ps"),
    /**
     * The named sovereignCode keeps "sv" from binding to independent, so the constructor with
     * sovereignCode is used and independent becomes false.
     */
    AlandIslands("AX", "ALA", 248, sovereignCode = "SE", "sv"),
    Albania("AL", "ALB", 8, "sq"),
    Algeria("DZ", "DZA", 12, "ar"),
    AmericanSamoa("AS", "ASM", 16, sovereignCode = "US", "en", "sm"),
    Andorra("AD", "AND", 20, "ca"),
    Angola("AO", "AGO", 24, "pt"),
    Anguilla("AI", "AIA", 660, sovereignCode = "GB", "en"),
    /**
     * Calls the primary constructor directly: no sovereign yet not independent, and no languages,
     * so language holds only "".
     */
    Antarctica("AQ", "ATA", 10, null, false),
    AntiguaAndBarbuda("AG", "ATG", 28, "en"),
    Argentina("AR", "ARG", 32, "es"),
    Armenia("AM", "ARM", 51, "hy"),
    Aruba("AW", "ABW", 533, sovereignCode = "NL", "nl"),
    Australia("AU", "AUS", 36, "en"),
    Austria("AT", "AUT", 40, "de"),
    Azerbaijan("AZ", "AZE", 31, "az"),
    Bahamas("BS", "BHS", 44, "en"),
    Bahrain("BH", "BHR", 48, "ar", "en"),
    Bangladesh("BD", "BGD", 50, "bn"),
    Barbados("BB", "BRB", 52, "en"),
    Belarus("BY", "BLR", 112, "be", "ru"),
    Belgium("BE", "BEL", 56, "nl", "fr"),
    Belize("BZ", "BLZ", 84, "en"),
    Benin("BJ", "BEN", 204, "fr"),
    Bermuda("BM", "BMU", 60, sovereignCode = "GB", "en"),
    Bhutan("BT", "BTN", 64, "dz"),
    Bolivia("BO", "BOL", 68, "es"),
    Bonaire("BQ", "BES", 535, sovereignCode = "NL", "nl"),
    BosniaAndHerzegovina("BA", "BIH", 70, "sr"),
    Botswana("BW", "BWA", 72, "en"),
    BouvetIsland("BV", "BVT", 74, sovereignCode = "NO", "no"),
    Brazil("BR", "BRA", 76, "pt"),
    BritishIndianOceanTerritory("IO", "IOT", 86, sovereignCode = "GB", "en"),
    Brunei("BN", "BRN", 96, "ms"),
    Bulgaria("BG", "BGR", 100, "bg"),
    BurkinaFaso("BF", "BFA", 854, "fr"),
    Burundi("BI", "BDI", 108, "rn", "fr"),
    CaboVerde("CV", "CPV", 132, "pt"),
    Cambodia("KH", "KHM", 116, "km"),
    Cameroon("CM", "CMR", 120, "fr", "en"),
    Canada("CA", "CAN", 124, "en", "fr"),
    CaymanIslands("KY", "CYM", 136, sovereignCode = "GB", "en"),
    CentralAfricanRepublic("CF", "CAF", 140, "fr", "sg"),
    Chad("TD", "TCD", 148, "ar", "fr"),
    Chile("CL", "CHL", 152, "es"),
    China("CN", "CHN", 156, "zh"),
    ChristmasIsland("CX", "CXR", 162, sovereignCode = "AU", "en"),
    CocosIslands("CC", "CCK", 166, sovereignCode = "AU", "en"),
    Colombia("CO", "COL", 170, "es"),
    Comoros("KM", "COM", 174, "fr", "ar"),
    Congo("CG", "COG", 178, "fr"),
    CookIslands("CK", "COK", 184, sovereignCode = "NZ", "en"),
    CostaRica("CR", "CRI", 188, "es"),
    Croatia("HR", "HRV", 191, "hr"),
    Cuba("CU", "CUB", 192, "es"),
    Curacao("CW", "CUW", 531, sovereignCode = "NL", "nl", "en"),
    Cyprus("CY", "CYP", 196, "el"),
    Czechia("CZ", "CZE", 203, "cs"),
    DemocraticRepublicOfCongo("CD", "COD", 180, "fr"),
    Denmark("DK", "DNK", 208, "da"),
    Djibouti("DJ", "DJI", 262, "ar", "fr"),
    Dominica("DM", "DMA", 212, "en"),
    DominicanRepublic("DO", "DOM", 214, "es"),
    Ecuador("EC", "ECU", 218, "es"),
    Egypt("EG", "EGY", 818, "ar"),
    ElSalvador("SV", "SLV", 222, "es"),
    EquatorialGuinea("GQ", "GNQ", 226, "es", "fr", "pt"),
    /**
     * Three-argument form: independent, with no languages.
     */
    Eritrea("ER", "ERI", 232),
    Estonia("EE", "EST", 233, "et"),
    Eswatini("SZ", "SWZ", 748, "ss", "en"),
    Ethiopia("ET", "ETH", 231, "aa", "am", "om", "so"),
    FalklandIslands("FK", "FLK", 238, sovereignCode = "GB", "en"),
    FaroeIslands("FO", "FRO", 234, sovereignCode = "DK", "fo", "da"),
    Fiji("FJ", "FJI", 242, "fj", "en"),
    Finland("FI", "FIN", 246, "fi"),
    France("FR", "FRA", 250, "fr"),
    FrenchGuiana("GF", "GUF", 254, sovereignCode = "FR", "fr"),
    FrenchPolynesia("PF", "PYF", 258, sovereignCode = "FR", "fr"),
    FrenchSouthernTerritories("TF", "ATF", 260, sovereignCode = "FR", "fr"),
    Gabon("GA", "GAB", 266, "fr"),
    Gambia("GM", "GMB", 270, "en"),
    Georgia("GE", "GEO", 268, "ka"),
    Germany("DE", "DEU", 276, "de"),
    Ghana("GH", "GHA", 288, "en"),
    Gibraltar("GI", "GIB", 292, sovereignCode = "GB", "en"),
    Greece("GR", "GRC", 300, "el"),
    Greenland("GL", "GRL", 304, sovereignCode = "DK", "kl", "da"),
    Grenada("GD", "GRD", 308, "en"),
    Guadeloupe("GP", "GLP", 312, sovereignCode = "FR", "fr"),
    Guam("GU", "GUM", 316, sovereignCode = "US", "en", "ch"),
    Guatemala("GT", "GTM", 320, "es"),
    Guernsey("GG", "GGY", 831, sovereignCode = "GB", "en"),
    Guinea("GN", "GIN", 324, "fr"),
    GuineaBissau("GW", "GNB", 624, "pt"),
    Guyana("GY", "GUY", 328, "en"),
    Haiti("HT", "HTI", 332, "fr"),
    HeardIslandAndMcDonaldIslands("HM", "HMD", 334, sovereignCode = "AU", "en"),
    HolySee("VA", "VAT", 336),
    Honduras("HN", "HND", 340, "es"),
    HongKong("HK", "HKG", 344, sovereignCode = "CN", "zh", "en"),
    Hungary("HU", "HUN", 348, "hu"),
    Iceland("IS", "ISL", 352, "is"),
    India("IN", "IND", 356, "hi", "en"),
    Indonesia("ID", "IDN", 360, "in"),
    Iran("IR", "IRN", 364, "fa"),
    Iraq("IQ", "IRQ", 368, "ar", "ku"),
    Ireland("IE", "IRL", 372, "en", "ga"),
    IsleOfMan("IM", "IMN", 833, sovereignCode = "GB", "en"),
    Israel("IL", "ISR", 376, "iw"),
    Italy("IT", "ITA", 380, "it"),
    IvoryCoast("CI", "CIV", 384, "fr"),
    Jamaica("JM", "JAM", 388, "en"),
    Japan("JP", "JPN", 392, "ja"),
    Jersey("JE", "JEY", 832, sovereignCode = "GB", "en"),
    Jordan("JO", "JOR", 400, "ar"),
    Kazakhstan("KZ", "KAZ", 398, "kk", "ru"),
    Kenya("KE", "KEN", 404, "en", "sw"),
    Kiribati("KI", "KIR", 296, "en"),
    Korea("KR", "KOR", 410, "ko"),
    Kuwait("KW", "KWT", 414, "ar"),
    Kyrgyzstan("KG", "KGZ", 417, "ky", "ru"),
    Laos("LA", "LAO", 418, "lo"),
    Latvia("LV", "LVA", 428, "lv"),
    Lebanon("LB", "LBN", 422, "ar"),
    Lesotho("LS", "LSO", 426, "st", "en"),
    Liberia("LR", "LBR", 430, "en"),
    Libya("LY", "LBY", 434, "ar"),
    Liechtenstein("LI", "LIE", 438, "de"),
    Lithuania("LT", "LTU", 440, "lt"),
    Luxembourg("LU", "LUX", 442, "de", "fr"),
    Macao("MO", "MAC", 446, sovereignCode = "CN", "zh", "pt"),
    Madagascar("MG", "MDG", 450, "mg", "fr"),
    Malawi("MW", "MWI", 454, "en"),
    Malaysia("MY", "MYS", 458, "ms"),
    Maldives("MV", "MDV", 462, "dv"),
    Mali("ML", "MLI", 466, "fr"),
    Malta("MT", "MLT", 470, "mt", "en"),
    MarshallIslands("MH", "MHL", 584, "en"),
    Martinique("MQ", "MTQ", 474, sovereignCode = "FR", "fr"),
    Mauritania("MR", "MRT", 478, "ar"),
    Mauritius("MU", "MUS", 480),
    Mayotte("YT", "MYT", 175, sovereignCode = "FR", "fr"),
    Mexico("MX", "MEX", 484, "es"),
    Micronesia("FM", "FSM", 583, "en"),
    Moldova("MD", "MDA", 498, "ro"),
    Monaco("MC", "MCO", 492, "fr"),
    Mongolia("MN", "MNG", 496, "mn"),
    Montenegro("ME", "MNE", 499, "sr"),
    Montserrat("MS", "MSR", 500, sovereignCode = "GB", "en"),
    Morocco("MA", "MAR", 504, "ar"),
    Mozambique("MZ", "MOZ", 508, "pt"),
    Myanmar("MM", "MMR", 104, "my"),
    Namibia("NA", "NAM", 516, "en"),
    Nauru("NR", "NRU", 520, "na", "en"),
    Nepal("NP", "NPL", 524, "ne"),
    Netherlands("NL", "NLD", 528, "nl"),
    NewCaledonia("NC", "NCL", 540, sovereignCode = "FR", "fr"),
    NewZealand("NZ", "NZL", 554, "en"),
    Nicaragua("NI", "NIC", 558, "es"),
    Niger("NE", "NER", 562, "fr"),
    Nigeria("NG", "NGA", 566, "en"),
    Niue("NU", "NIU", 570, sovereignCode = "NZ", "en"),
    NorfolkIsland("NF", "NFK", 574, sovereignCode = "AU", "en"),
    NorthernMarianaIslands("MP", "MNP", 580, sovereignCode = "US", "en", "ch"),
    NorthKorea("KP", "PRK", 408, "ko"),
    NorthMacedonia("MK", "MKD", 807, "mk"),
    Norway("NO", "NOR", 578, "no", "nb", "nn"),
    Oman("OM", "OMN", 512, "ar"),
    Pakistan("PK", "PAK", 586, "ur", "en"),
    Palau("PW", "PLW", 585, "en", "ja"),
    Palestine("PS", "PSE", 275, "ar"),
    Panama("PA", "PAN", 591, "es"),
    PapuaNewGuinea("PG", "PNG", 598, "en", "ho"),
    Paraguay("PY", "PRY", 600, "es"),
    Peru("PE", "PER", 604, "es"),
    Philippines("PH", "PHL", 608, "en"),
    Pitcairn("PN", "PCN", 612, sovereignCode = "GB", "en"),
    Poland("PL", "POL", 616, "pl"),
    Portugal("PT", "PRT", 620, "pt"),
    PuertoRico("PR", "PRI", 630, sovereignCode = "US", "es", "en"),
    Qatar("QA", "QAT", 634, "ar"),
    Reunion("RE", "REU", 638, sovereignCode = "FR", "fr"),
    Romania("RO", "ROU", 642, "ro"),
    Russia("RU", "RUS", 643, "ru"),
    Rwanda("RW", "RWA", 646, "rw", "fr", "en", "sw"),
    SaintBarthelemy("BL", "BLM", 652, sovereignCode = "FR", "fr"),
    SaintHelena("SH", "SHN", 654, sovereignCode = "GB", "en"),
    SaintKittsAndNevis("KN", "KNA", 659, "en"),
    SaintLucia("LC", "LCA", 662, "en"),
    SaintMartin("MF", "MAF", 663, sovereignCode = "FR", "fr"),
    SaintPierreAndMiquelon("PM", "SPM", 666, sovereignCode = "FR", "fr"),
    SaintVincentAndTheGrenadines("VC", "VCT", 670, "en"),
    Samoa("WS", "WSM", 882, "sm", "en"),
    SanMarino("SM", "SMR", 674, "it"),
    SaoTomeAndPrincipe("ST", "STP", 678, "pt"),
    SaudiArabia("SA", "SAU", 682, "ar"),
    Senegal("SN", "SEN", 686, "fr"),
    Serbia("RS", "SRB", 688, "sr"),
    Seychelles("SC", "SYC", 690, "en", "fr"),
    SierraLeone("SL", "SLE", 694, "en"),
    Singapore("SG", "SGP", 702, "zh", "en"),
    SintMaarten("SX", "SXM", 534, sovereignCode = "NL", "en", "nl"),
    Slovakia("SK", "SVK", 703, "sk"),
    Slovenia("SI", "SVN", 705, "sl"),
    SolomonIslands("SB", "SLB", 90, "en"),
    Somalia("SO", "SOM", 706, "so", "ar"),
    SouthAfrica("ZA", "ZAF", 710, "en", "af"),
    SouthGeorgiaAndTheSouthSandwichIslands("GS", "SGS", 239, sovereignCode = "GB", "en"),
    SouthSudan("SS", "SSD", 728, "ar", "en"),
    Spain("ES", "ESP", 724, "es"),
    SriLanka("LK", "LKA", 144, "si", "ta"),
    Sudan("SD", "SDN", 729, "ar", "en"),
    Suriname("SR", "SUR", 740, "nl"),
    Svalbard("SJ", "SJM", 744, sovereignCode = "NO", "no"),
    Sweden("SE", "SWE", 752, "sv"),
    Switzerland("CH", "CHE", 756, "de", "fr", "it"),
    SyrianArabRepublic("SY", "SYR", 760, "ar"),
    Taiwan("TW", "TWN", 158, "zh", "en"),
    Tajikistan("TJ", "TJK", 762, "tg", "ru"),
    Tanzania("TZ", "TZA", 834, "sw", "en"),
    Thailand("TH", "THA", 764, "th"),
    TimorLeste("TL", "TLS", 626, "pt"),
    Togo("TG", "TGO", 768, "fr"),
    Tokelau("TK", "TKL", 772, sovereignCode = "NZ", "en"),
    Tonga("TO", "TON", 776, "to", "en"),
    TrinidadAndTobago("TT", "TTO", 780, "en"),
    Tunisia("TN", "TUN", 788, "ar"),
    Turkey("TR", "TUR", 792, "tr"),
    Turkmenistan("TM", "TKM", 795, "tk"),
    TurksAndCaicosIslands("TC", "TCA", 796, sovereignCode = "GB", "en"),
    Tuvalu("TV", "TUV", 798, "en"),
    Uganda("UG", "UGA", 800, "en", "sw"),
    Ukraine("UA", "UKR", 804, "uk"),
    UnitedArabEmirates("AE", "ARE", 784, "ar"),
    UnitedKingdom("GB", "GBR", 826, "en"),
    UnitedStatesMinorOutlyingIslands("UM", "UMI", 581, sovereignCode = "US", "en"),
    UnitedStatesOfAmerica("US", "USA", 840, "en", "es"),
    Uruguay("UY", "URY", 858, "es"),
    Uzbekistan("UZ", "UZB", 860, "uz"),
    Vanuatu("VU", "VUT", 548, "bi", "en", "fr"),
    Venezuela("VE", "VEN", 862, "es"),
    Vietnam("VN", "VNM", 704, "vi"),
    VirginIslandsGB("VG", "VGB", 92, sovereignCode = "GB", "en"),
    VirginIslandsUS("VI", "VIR", 850, sovereignCode = "US", "en"),
    WallisAndFutuna("WF", "WLF", 876, sovereignCode = "FR", "fr"),
    WesternSahara("EH", "ESH", 732),
    Yemen("YE", "YEM", 887, "ar"),
    Zambia("ZM", "ZMB", 894, "en"),
    Zimbabwe("ZW", "ZWE", 716, "en");

    /** Independent country without any languages. */
    constructor(alpha2: String, alpha3: String, numeric: Int) : this(alpha2, alpha3, numeric, null, true)

    /** Country with an optional sovereign, a primary language and further languages. */
    constructor(alpha2: String, alpha3: String, numeric: Int, sovereignCode: String? = null, languageCode: String, vararg languageCodes: String) :
        this(alpha2, alpha3, numeric, sovereignCode, sovereignCode == null, *(arrayOf(languageCode) + languageCodes))

    /** Sovereign country with a primary language and further languages. */
    constructor(alpha2: String, alpha3: String, numeric: Int, languageCode: String, vararg languageCodes: String) :
        this(alpha2, alpha3, numeric, null, languageCode, *languageCodes)

    /** The sovereign country of this country, or null if there is none. */
    public val country: Country? get() = sovereignLazy.value
    /**
     * Never empty: a country without languages gets the single code "", so language.first() never
     * throws. LinkedHashSet keeps the declared order, so the first code is the primary language,
     * and a repeated code is kept once.
     */
    public val language: Set<String> = if (languageCodes.isEmpty()) setOf("") else LinkedHashSet(languageCodes.asList())

    /** Returns a display string for this country. */
    public fun forDisplayCountry(locale: Locale): String = locale().getDisplayCountry(locale).capitalize(locale)

    /** Returns a display string for this country's currency. */
    public fun forDisplayCurrency(locale: Locale): String = currency().getDisplayName(locale).capitalize(locale)

    /** Returns a display string for this country's currency symbol. */
    public fun forDisplayCurrencySymbol(locale: Locale): String = currency().getSymbol(locale)

    /** Returns a display map for this country's languages. */
    public fun forDisplayLanguage(locale: Locale): Map<String, String> = language.associateWith { locale(it).getDisplayLanguage(locale).capitalize(locale) }

    /** Returns a display string for this country. */
    public fun forDisplayCountry(country: Country): String = forDisplayCountry(country.locale())

    /** Returns a display string for this country's currency. */
    public fun forDisplayCurrency(country: Country): String = forDisplayCurrency(country.locale())

    /** Returns a display string for this country's currency symbol. */
    public fun forDisplayCurrencySymbol(country: Country): String = forDisplayCurrencySymbol(country.locale())

    /** Returns a display map for this country's languages. */
    public fun forDisplayLanguage(country: Country): Map<String, String> = forDisplayLanguage(country.locale())

    /** Returns an [Amount] in the [currency] of this [Country] with a [minor] amount specified. */
    public fun amountOf(minor: Long): Amount = DomainUtil.amountOf(minor, currency())

    /** Determines if this country supports a [language] code. */
    public fun contains(language: String): Boolean = this.language.contains(language)

    /** Returns the default currency for this country. */
    public fun currency(): Currency = Currencies.get(locale()) ?: throw IllegalStateException("${locale()}")

    /** Returns the [locale] of this country for the language of a given [languageTag]. */
    public fun language(languageTag: String): Locale = locale(Locale.forLanguageTag(languageTag).language)

    /** Returns a locale for this country using the language [code], defaults to the first supported language. */
    @JvmOverloads
    public fun locale(code: String? = language.first()): Locale = Locale(code.orEmpty(), alpha2)

    /**
     * alpha2 is the string form, so "$country" gives e.g. "DK", and passing that back to get or of
     * finds the same constant.
     */
    override fun toString(): String = alpha2

    /**
     * Resolved lazily because looking up another constant from the constructor would run before
     * all constants and the companion exist. PUBLICATION takes no lock; a repeated first computation
     * looks up the same code and yields the same constant, and only one result is published.
     */
    private val sovereignLazy: Lazy<Country?> = lazy(LazyThreadSafetyMode.PUBLICATION) {
        sovereignCode?.let { of(it) }
    }

    public companion object Countries {

        /**
         * Each accessor builds its map on first call.
         */
        public fun alpha2Map(): Map<String, Country> = alpha2Map.value
        public fun alpha3Map(): Map<String, Country> = alpha3Map.value
        public fun countriesMap(): Map<Country, List<Country>> = countriesMap.value
        public fun numericMap(): Map<Int, Country> = numericMap.value

        /**
         * Null when the default locale's country is empty or matches no constant.
         */
        @JvmStatic
        public fun defaultCountry(): Country? = get(Locale.getDefault())

        /**
         * The JVM default locale wins; any is only consulted when that yields nothing, and of
         * throws if any is not found either.
         */
        @JvmStatic
        public fun defaultCountry(any: Any): Country = defaultCountry() ?: of(any)

        /** Finds a public [Country] by its [numericId]. */
        @JvmStatic
        public fun get(numericId: Int): Country? = if (numericId in 0..999) numericMap()[numericId] else null

        /** Finds a public [Country] by its [numericId]. */
        @JvmStatic
        public fun of(numericId: Int): Country = get(numericId) ?: throw IllegalArgumentException("$numericId!")

        /** Finds a public [Country] by its alpha-2, alpha-3 or numeric codes, or by [Locale.getCountry], else returns [default]. */
        @JvmStatic
        public fun get(any: Any?, default: Country): Country? = get(any, DefaultCountry { default })

        /** Finds a public [Country] by its alpha-2, alpha-3 or numeric codes, or by [Locale.getCountry], else asks [default]. */
        @JvmStatic
        public operator fun get(any: Any?, default: DefaultCountry? = null): Country? = when {
            // Returned as is, without a lookup.
            any is Country -> any
            // Checked before the alpha branch so an all-digit string is read as a numeric code:
            // "056" becomes 56, Belgium. A digit string too long for an Int gives null from
            // toIntOrNull and falls through to default.
            any is CharSequence && DomainUtil.digitsOnly(any) -> any.toString().toIntOrNull()?.let { get(it) }
            // Alpha codes match in any case: "dk" and "dnk" both find Denmark.
            any is CharSequence -> get(any.toString())
            // Any Number is truncated by toInt, so 208.7 finds Denmark (208).
            any is Number -> get(any.toInt())
            // The default is passed into the nested lookup, so for a Locale it is consulted there
            // first; if that still yields null, the outer elvis asks it again.
            any is Locale -> get(any.country, default)
            else -> null
        } ?: default?.defaultCountry()

        /** Finds a public [Country] by its alpha-2 or alpha-3 codes, in any case. */
        @JvmStatic
        public fun get(code: String): Country? = if (code.length in 2..3) code.uppercase(Locale.US).let { alpha2Map().get(it) ?: alpha3Map().get(it) } else null

        /** Finds a public [Country] by its alpha-2, alpha-3 or numeric codes, or by [Locale.getCountry]. */
        @JvmStatic
        public fun of(any: Any): Country = of(any, DefaultCountry { throw IllegalArgumentException("!$any") })

        /** Finds a public [Country] by its alpha-2, alpha-3 or numeric codes, or by [Locale.getCountry], else returns [default]. */
        @JvmStatic
        public fun of(any: Any, default: Country): Country = of(any, DefaultCountry { default })

        /** Finds a public [Country] by its alpha-2, alpha-3 or numeric codes, or by [Locale.getCountry], else asks [default]. */
        @JvmStatic
        public fun of(any: Any, default: DefaultCountry?): Country = get(any, default) ?: throw IllegalArgumentException("!$any")

        /** What the [DefaultCountry] of [get] with a default country does: it gives that country. */
        @JvmStatic
        public fun passCountry(country: Country): Country = country

        /** What the [DefaultCountry] of [of] with a default country does: it gives that country. */
        @JvmStatic
        public fun keepCountry(country: Country): Country = country

        /** What the [DefaultCountry] of [of] without a default does: [any] is no country. */
        @JvmStatic
        public fun notFound(any: Any?): Country = throw IllegalArgumentException("!$any")

        /** Finds a public [Country] by its alpha-2 or alpha-3 code. */
        @JvmStatic
        public fun of(alphaCode: String): Country = get(alphaCode) ?: throw IllegalArgumentException("!$alphaCode")

        /** Finds all public [Country]s by their [currency]. */
        @JvmStatic
        public fun of(currency: Currency): List<Country> {
            // Check-then-put is not atomic: two concurrent misses both compute the same list and
            // the last put wins.
            currencyCache[currency]?.let { return it }
            // currency() is called on every constant and throws IllegalStateException when
            // Currencies has no entry for one, so this lookup needs every constant to resolve.
            val countries = Country.values().filter { it.currency() == currency }
            // An empty list, for a currency no country uses, is cached as well.
            currencyCache[currency] = countries
            return countries
        }

        /** Returns the sovereign of the [Country] found by [of] followed by its dependent countries. */
        @JvmStatic
        public fun countries(any: Any): List<Country> = of(any).let { country -> countriesMap().get(country.country ?: country) ?: listOf(country) }

        /** Returns [Locale.toLanguageTag] codes for a primary [language]'s [Locale.getLanguage] code. */
        @JvmStatic
        public fun languageTags(language: String): List<String> {
            val locale = Locale(language)
            val formattedLanguage = locale.language
            // Keyed by the language as normalised by Locale, so "DA" and "da" share one entry. As
            // with the currency cache, concurrent misses compute the same list and the last put
            // wins.
            languageTagCache[formattedLanguage]?.let { return it }
            // Tags follow enum declaration order.
            val languageTags = Country.values().filter { it.contains(formattedLanguage) }.mapTo(ArrayList()) { it.locale(formattedLanguage).toLanguageTag() }
            // The bare language tag is appended last, and only when some country lists the
            // language: "da" gives ["da-DK", "da-FO", "da-GL", "da"], while an unknown language
            // gives an empty list.
            if (languageTags.isNotEmpty()) languageTags.add(locale.toLanguageTag())
            // Empty results are cached too. The cached ArrayList itself is returned, so every
            // caller receives the same instance.
            languageTagCache[formattedLanguage] = languageTags
            return languageTags
        }

        /**
         * associateBy keeps the last constant for a repeated key, so the bijection on codes holds
         * only while every alpha2, alpha3 and numeric value is unique. PUBLICATION lets concurrent
         * first calls each build the map, and only one result is published.
         */
        private val alpha2Map = lazy(LazyThreadSafetyMode.PUBLICATION) { Country.values().associateBy { it.alpha2 } }
        private val alpha3Map = lazy(LazyThreadSafetyMode.PUBLICATION) { Country.values().associateBy { it.alpha3 } }
        private val numericMap = lazy(LazyThreadSafetyMode.PUBLICATION) { Country.values().associateBy { it.numeric } }

        // Each sovereign maps to itself followed by its dependent countries.
        private val countriesMap = lazy(LazyThreadSafetyMode.PUBLICATION) {
            val map = HashMap<Country, MutableList<Country>>()
            for (country in Country.values()) {
                // Reading country resolves sovereignCode through of(), which throws
                // IllegalArgumentException if the code is not the alpha2 of any constant, so one
                // unknown code fails the whole map.
                val sovereign = country.country
                if (sovereign != null) {
                    // The sovereign is put first when its list is created, so NZ maps to
                    // [NewZealand, CookIslands, Niue, Tokelau]. Only sovereigns with at least one
                    // dependent get an entry; countries() falls back to a single-element list for
                    // the rest.
                    map.getOrPut(sovereign) { arrayListOf(sovereign) }.add(country)
                }
            }
            map
        }

        private val currencyCache = ConcurrentHashMap<Currency, List<Country>>()
        private val languageTagCache = ConcurrentHashMap<String, List<String>>()
    }

}
