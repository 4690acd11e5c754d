/*
 * Checks SimManagerFactory on a device with the plain telephony shadow. It hands out a
 * GeneralSimManager whose single SIM entry takes its label from a built-in table of operator codes
 * in the current locale, falls back to the network's own name for unknown codes, and reads "No
 * Service" when the SIM is not ready. setUp clears the cached manager with setSimManager(null) so
 * each test gets one built for its own locale and shadow state.
 */
package app.aliyun.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SimManagerFactoryTest {
    private Context context;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        SimManagerFactory.setSimManager(null);
        context = RuntimeEnvironment.getApplication();
        telephony = Shadows.shadowOf(
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void plainDeviceListsItsSimWithLocalizedOperatorNames() {
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setNetworkOperator("46001");
        telephony.setLine1Number("13800000000");

        SimManagerFactory.SimManager sim = SimManagerFactory.getSimManager(context);
        assertTrue(sim instanceof GeneralSimManager);
        List<SimManagerFactory.SimInfo> list = sim.getSimList();
        assertEquals(1, list.size());
        SimManagerFactory.SimInfo info = list.get(0);
        // The plain device has one SIM, in slot 0, carrying the shadow's line number.
        assertEquals(0, info.slot);
        assertEquals("China Unicom", info.label);
        assertEquals("13800000000", info.number);
        assertTrue(info.enabled);
        // Slot -1 asks for the text shown when there is no SIM.
        assertEquals("No SIM card, Emergency calls only", sim.getLocalizedNetworkOperatorName(-1));

        // A code with no built-in name falls back to the network's own name.
        telephony.setNetworkOperator("310260");
        telephony.setNetworkOperatorName("T-Mobile");
        // The changed operator is read through getSimList(true), as every lookup after a shadow
        // change in these tests is.
        assertEquals("T-Mobile", sim.getSimList(true).get(0).label);

        // Without a ready SIM the slot is disabled and labelled "No Service".
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        info = sim.getSimList(true).get(0);
        assertFalse(info.enabled);
        assertEquals("No Service", info.label);
    }

    @Test
    public void traditionalChineseLocaleGetsItsScript() {
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setNetworkOperator("46000");
        // The locale is set before getSimManager so the manager is built with traditional Chinese
        // names.
        RuntimeEnvironment.setQualifiers("zh-rTW");
        SimManagerFactory.SimManager sim = SimManagerFactory.getSimManager(context);
        assertEquals("中國移動", sim.getSimList().get(0).label);
        assertEquals("無服務", sim.getLocalizedNetworkOperatorName(0));
    }

    @Test
    public void localeChangeRenamesOperator() {
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setNetworkOperator("46000");
        SimManagerFactory.SimManager sim = SimManagerFactory.getSimManager(context);
        assertEquals("China Mobile", sim.getSimList().get(0).label);
        RuntimeEnvironment.setQualifiers("zh-rTW");
        // localeChanged() makes the same manager relabel after the qualifiers change, without
        // asking the factory for a new one.
        sim.localeChanged();
        assertEquals("中國移動", sim.getSimList(true).get(0).label);
    }
}
