/*
 * Checks two shared lookup types against fixed values. GridHomeOption.getEnumMember must map exact
 * names, and numbered names with or without suffixes, to members, and must reject unknown names.
 * ResourceLiterals members must print as the expected strings.
 */
package oracle.cluster.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import oracle.cluster.gridhome.client.GridHomeOption;
import oracle.cluster.impl.crs.ResourceLiterals;
import oracle.cluster.util.EnumConstNotFoundException;

public class SharedTypesTest {
    @Test
    public void gridHomeOptionResolvesStringsAndPatterns() throws Exception {
        assertEquals(GridHomeOption.DBFILE, GridHomeOption.getEnumMember("datafileDestination"));
        // Numbered names resolve by pattern: "arg3" and "prompt2" each map to one member whatever
        // the digit, and "prompt10" shows the number may have two digits.
        assertEquals(GridHomeOption.AUTH_ARGS, GridHomeOption.getEnumMember("arg3"));
        assertEquals(GridHomeOption.AUTH_PROMPT, GridHomeOption.getEnumMember("prompt2"));
        assertEquals(GridHomeOption.AUTH_PROMPT_DEF, GridHomeOption.getEnumMember("prompt2_default_value"));
        assertEquals(GridHomeOption.AUTH_PROMPT_LIFE, GridHomeOption.getEnumMember("prompt10_life_cycle"));
        // An unknown name must throw EnumConstNotFoundException with a message that quotes it.
        // fail() catches the case where nothing is thrown.
        try {
            GridHomeOption.getEnumMember("HASROLES");
            fail();
        } catch (EnumConstNotFoundException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid option \"HASROLES\""));
        }
    }

    @Test
    public void resourceLiteralsGiveThisSystemsValues() {
        assertEquals("2016", ResourceLiterals.EONS_PORT.toString());
        assertEquals("orajagent", ResourceLiterals.CVU_AGENT.toString());
        assertEquals("scrctl", ResourceLiterals.SCRCTL_SCRIPT.toString());
        assertEquals("ora.vm.type", ResourceLiterals.VM_TYPE.toString());
    }
}
