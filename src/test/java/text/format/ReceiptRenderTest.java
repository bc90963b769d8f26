package text.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.dispatch.CurrencyFormatter;
import app.dispatch.Field;
import app.dispatch.FieldMap;
import app.model.ReceiptImpl;
import factory.ClientFactory;
import io.renbeza.client.Entity;

import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiptRenderTest {

    private static ReceiptImpl receipt(ReceiptTemplate template, Locale locale, String... fields) {
        CurrencyFormatter formatter = new CurrencyFormatter(locale);
        LinkedHashMap<String, Field> map = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            map.put(fields[i], new Field(fields[i], fields[i + 1]));
        }
        map.put("AMOUNT", new Field("AMOUNT", formatter.format(1250, Currency.getInstance("EUR"), 1)));
        return new ReceiptImpl("r1", Entity.POS, "t1", template, new FieldMap(formatter, null, map),
                0, 0, null, locale, null, null, null, null);
    }

    /** A template parsed from its text lays a receipt out in lines of its page width, options applied. */
    @Test
    public void parsedTemplateRendersReceipt() {
        Locale locale = Locale.GERMANY;
        ReceiptTemplate template = ClientFactory.CLIENT_HOLDER.parse("30\n## comment\n"
                + "@{STORE_NAME|uppercase}\n@{SEPARATOR|default=-|fill}\n@{TYPE} @{AMOUNT|right}\n"
                + "STAN:@{STAN|padstart=06|right}\n@(@{MISSING}|optional)\n"
                + "de:@{AMOUNT|locale=de}\nen:@{AMOUNT|locale=en}", locale);
        assertEquals(30, template.width);
        String text = receipt(template, locale, "STORE_NAME", "Shop", "TYPE", "Sale", "STAN", "42").format(30, true, null);
        // The optional group of a missing field leaves no line; a locale other than the receipt's blanks the value.
        assertEquals(String.join("\n",
                "SHOP                          ",
                "------------------------------",
                "Sale                 12,50 EUR",
                "STAN:                   000042",
                "de:12,50 EUR                  ",
                "en:                           ", ""), text);
    }

    /** The three shared layouts are built when the class loads, and the amount line prints. */
    @Test
    public void sharedLayoutsBuildAndPrintTheAmount() {
        assertEquals(35, ReceiptTemplate.defaultLayout.lines.size());
        assertEquals(32, ReceiptTemplate.compactLayout.lines.size());
        assertEquals(36, ReceiptTemplate.wideLayout.lines.size());
        assertEquals(28, ReceiptTemplate.wideLayout.width);
        for (ReceiptTemplate layout : new ReceiptTemplate[] {ReceiptTemplate.defaultLayout, ReceiptTemplate.compactLayout, ReceiptTemplate.wideLayout}) {
            String text = receipt(layout, Locale.GERMANY, "TYPE", "Sale", "STORE_ZIP", "12345", "STORE_CITY", "Berlin").format(null, true, null);
            assertTrue(text, text.contains("\nSale " + " ".repeat(layout.width - 14) + "12,50 EUR\n"));
            assertTrue(text, ("\n" + text).contains("\n12345 Berlin"));
        }
    }
}
