/*
 * Raising MinUxVer from 1 to 2 makes the request need a newer component, and the program ends with
 * the upgrade message.
 */
package application;

import org.junit.jupiter.api.Test;

class J5MinUxVerTest extends JobTest {

    @Test
    void aNewerMinimalLinuxVersionAsksForAnUpgrade() throws Exception {
        start(request("invoice.xml").replace("<MinUxVer>1", "<MinUxVer>2"));
        answer(UNSIGNED, "Yes");
        fails("Potrebna je nadgradnja komponente. Postopek nadgradnje je opisan v navodilih za namestitev podpisne komponente.");
    }
}
