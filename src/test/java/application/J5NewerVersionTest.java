/*
 * Raising the protocol Version from 6 to 7 ends with the same upgrade message as a higher
 * MinUxVer.
 */
package application;

import org.junit.jupiter.api.Test;

class J5NewerVersionTest extends JobTest {

    @Test
    void aNewerProtocolVersionAsksForAnUpgrade() throws Exception {
        start(request("invoice.xml").replace("<Version>6", "<Version>7"));
        answer(UNSIGNED, "Yes");
        fails("Potrebna je nadgradnja komponente. Postopek nadgradnje je opisan v navodilih za namestitev podpisne komponente.");
    }
}
