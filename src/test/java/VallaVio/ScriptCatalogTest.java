/*
 * Checks script catalog lookups: the default catalog's script names and contents, the catalog for
 * a product with no scripts, and the tag, message and element carried by a break misuse exception.
 */
package VallaVio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScriptCatalogTest {
    @Test
    void defaultCatalogHoldsTheEmbeddedScripts() throws Exception {
        ScriptCatalog catalog = ScriptCatalog.getDefault();
        assertEquals(30, catalog.getScriptNames().length);
        assertTrue(catalog.getScript("contacts.rsd").contains("<attr name=\"ContactUUID\""));
        assertTrue(catalog.hasScript("ComputePrice.rsb"));
        assertFalse(catalog.hasScript("nothing.rsd"));
        // Null and empty names are expected to give null rather than throw.
        assertNull(catalog.getScript(null));
        assertNull(catalog.getScript(""));
        assertTrue(ScriptCatalog.hasCatalog("sage50uk"));
    }

    @Test
    void unknownProductGivesAnEmptyCatalog() throws Exception {
        // An unknown product is expected to yield an empty catalog instead of null or an
        // exception, while hasCatalog reports false for it.
        ScriptCatalog other = ScriptCatalog.forProduct("Other");
        assertFalse(ScriptCatalog.hasCatalog("Other"));
        assertEquals(0, other.getScriptNames().length);
        assertFalse(other.hasScript("contacts.rsd"));
    }

    @Test
    void breakMisuseCarriesTagMessageAndElement() {
        ScriptElement element = new ScriptElement();
        BreakMisuseException e = new BreakMisuseException(element);
        assertEquals("rsb:break", e.getTag());
        assertEquals("rsb:break can only be used within a enum or call", e.getMessage());
        assertSame(element, e.getElement());
    }
}
