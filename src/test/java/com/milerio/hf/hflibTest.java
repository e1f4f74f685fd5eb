/*
 * Checks each call of hflib against a reader whose field holds two known tags, running under
 * Robolectric so an Android Context can be passed to OpenReader. Before each test, open connects
 * the shared reader on /dev/ttyS1 at 115200, and after each test, close expects CloseReader to
 * return 0. That holds even in tests that have already closed the reader themselves. Calls return
 * 0 on success, -1 when the reader is not open, and otherwise a code from the reader or tag.
 */
package com.milerio.hf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job of hflib against the stand-in reader stubs/tzf.c, whose field holds the two tags that
 * surefire gives in TZF_TAGS. Codes of the stand-in: 0x30 link error, 0xFB no tag, 0xFC tag error.
 */
@RunWith(RobolectricTestRunner.class)
public class hflibTest {
    /**
     * The 8-byte UIDs of the two tags in the field. Inventory is expected to return TAG1 first,
     * then TAG2.
     */
    static final byte[] TAG1 = uid(0xE004010012345678L), TAG2 = uid(0xE0040100ABCDEF01L);
    /**
     * The state byte passed first to every tag command.
     */
    static final byte STATE = 0;
    /**
     * The Robolectric application object, handed to OpenReader as its Context.
     */
    final Context context = RuntimeEnvironment.getApplication();
    final hflib reader = new hflib();
    /**
     * A shared out-array for the tag's error code. It keeps its value between calls unless a test
     * resets it.
     */
    final byte[] err = new byte[1];

    /**
     * putLong writes the most significant byte first, so uid(1) gives seven zero bytes and then 1.
     */
    static byte[] uid(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    @Before
    public void open() {
        assertEquals(0, reader.OpenReader(115200, "/dev/ttyS1", 0, 0, context));
    }

    @After
    public void close() {
        assertEquals(0, reader.CloseReader());
    }

    @Test
    public void openOnRs232ReadsReaderInfoAndEmptyPortFails() {
        // A successful OpenReader fills these two fields from the reader.
        assertEquals(4, reader.AntennaCount);
        assertEquals(0xC0, reader.ReaderType);
        hflib other = new hflib();
        // An empty port name fails with 0x30 and leaves AntennaCount at its default of 0.
        assertEquals(0x30, other.OpenReader(115200, "", 0, 0, context));
        assertEquals(0, other.AntennaCount);
    }

    @Test
    public void openAndCloseOnTcp() {
        hflib tcp = new hflib();
        // Here the first argument is the TCP port and the second is the host.
        assertEquals(0, tcp.OpenReader(6000, "127.0.0.1", 1, 0, context));
        assertEquals(4, tcp.AntennaCount);
        assertEquals(0, tcp.CloseReader());
        // After CloseReader the object counts as not open, so guarded calls return -1.
        assertEquals(-1, tcp.OpenRf());
    }

    @Test
    public void readerInformationAndItsFailureAfterClose() {
        byte[] version = new byte[2], rfu = new byte[2], type = new byte[1];
        // version and rfu take two bytes each and type takes one. The last two arrays are filled
        // but not checked.
        assertEquals(0, reader.GetReaderInformationInfo(version, rfu, type, new byte[1], new byte[1]));
        assertEquals(3, rfu[0]);
        assertEquals((byte) 0xC0, type[0]);
        reader.CloseReader();
        // The call now returns -1, and close in @After then closes a second time.
        assertEquals(-1, reader.GetReaderInformationInfo(version, rfu, type, new byte[1], new byte[1]));
    }

    @Test
    public void rfOffHidesTagsAndOnShowsThem() {
        int[] count = new int[1];
        // With RF off, Inventory still returns 0 but finds nothing. A count of 0 is therefore not
        // a failure code.
        assertEquals(0, reader.CloseRf());
        assertEquals(0, reader.Inventory(STATE, new byte[128], count));
        assertEquals(0, count[0]);
        assertEquals(0, reader.OpenRf());
        assertEquals(0, reader.Inventory(STATE, new byte[128], count));
        assertEquals(2, count[0]);
    }

    @Test
    public void setAndGetAntenna() {
        assertEquals(0, reader.SetAntenna((byte) 2));
        // GetAntenna returns the antenna number directly rather than through an array.
        assertEquals(2, reader.GetAntenna());
    }

    @Test
    public void setAndGetAntennaOnLine() {
        byte[] antenna = new byte[1];
        // The on-line variants pass the antenna through one-byte arrays.
        assertEquals(0, reader.SetAntenna_onLine(new byte[] {3}));
        assertEquals(0, reader.GetAntenna_onLine(antenna));
        assertEquals(3, antenna[0]);
    }

    @Test
    public void setAndGetPowerAsUnsigned() {
        // As a signed byte, (byte) 200 is -56. GetPower returns 200, so the power is read back as
        // unsigned.
        assertEquals(0, reader.SetPower((byte) 200));
        assertEquals(200, reader.GetPower());
    }

    @Test
    public void runStatusSwrAndVoltage() {
        byte[] forward = new byte[1];
        // The power set here is what the third run-status array reports. Only that array is
        // checked.
        reader.SetPower((byte) 30);
        assertEquals(0, reader.GetReaderRunStatus(new byte[1], new byte[1], forward, new byte[1], new byte[1]));
        assertEquals(30, forward[0]);
        assertEquals(0, reader.GetAntennaSWR(new byte[1], new byte[1]));
        assertEquals(0, reader.OperatingVoltage(new byte[1]));
    }

    @Test
    public void safeThresholdRoundTrip() {
        byte[] temp = new byte[1], whole = new byte[1], tenths = new byte[1];
        assertEquals(0, reader.SetSafeThreshold((byte) 70, (byte) 1, (byte) 5));
        assertEquals(0, reader.GetSafeThreshold(temp, whole, tenths));
        // All three values come back unchanged and in the order they were set.
        assertArrayEquals(new byte[] {70, 1, 5}, new byte[] {temp[0], whole[0], tenths[0]});
    }

    @Test
    public void inventoryFindsBothTags() {
        byte[] uids = new byte[128];
        int[] count = new int[1];
        // Inventory writes the UIDs back to back, 8 bytes each, and puts the number of tags in
        // count[0].
        assertEquals(0, reader.Inventory(STATE, uids, count));
        assertEquals(2, count[0]);
        assertArrayEquals(TAG1, Arrays.copyOfRange(uids, 0, 8));
        assertArrayEquals(TAG2, Arrays.copyOfRange(uids, 8, 16));
    }

    @Test
    public void inventoryCollectionGivesAntennaPerTag() {
        byte[] antennas = new byte[16], uids = new byte[128];
        int[] count = new int[1];
        reader.SetAntenna((byte) 1);
        // Inventory_Collection also fills one antenna byte per tag. With antenna 1 set, both tags
        // report 1, and the UIDs use the same 8-byte layout as Inventory.
        assertEquals(0, reader.Inventory_Collection((byte) 0, antennas, uids, count));
        assertEquals(2, count[0]);
        assertArrayEquals(new byte[] {1, 1}, Arrays.copyOf(antennas, 2));
        assertArrayEquals(TAG2, Arrays.copyOfRange(uids, 8, 16));
    }

    @Test
    public void noiseAndTagSnr() {
        // The noise value is returned directly and has no fixed expected value, so only -1 is
        // ruled out.
        assertNotEquals(-1, reader.GetNoiseMeasurement());
        assertEquals(0, reader.GetTagSNR(TAG1, new byte[1], new byte[1]));
    }

    @Test
    public void resetToReady() {
        assertEquals(0, reader.ResetToReady(STATE, TAG1, err));
    }

    @Test
    public void writeThenReadSingleAndMultipleBlocks() {
        byte[] data = new byte[4], security = new byte[2], blocks = new byte[8];
        assertEquals(0, reader.WriteSingleBlock(STATE, TAG1, (byte) 5, new byte[] {1, 2, 3, 4}, err));
        assertEquals(0, reader.ReadSingleBlock(STATE, TAG1, (byte) 5, security, data, err));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, data);
        // Reading 2 blocks from block 4 returns blocks 4 and 5 back to back. Block 4 is still zero
        // and block 5 holds the bytes just written.
        assertEquals(0, reader.ReadMultipleBlock(STATE, TAG1, (byte) 4, (byte) 2, security, blocks, err));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 2, 3, 4}, blocks);
    }

    @Test
    public void lockedBlockRefusesWrite() {
        byte[] security = new byte[1];
        assertEquals(0, reader.LockBlock(STATE, TAG1, (byte) 5, err));
        // Once block 5 is locked, the write returns nonzero and the tag reports 0x12 in err[0]. A
        // read still succeeds and shows the lock as 1 in the security byte.
        assertNotEquals(0, reader.WriteSingleBlock(STATE, TAG1, (byte) 5, new byte[4], err));
        assertEquals(0x12, err[0]);
        assertEquals(0, reader.ReadSingleBlock(STATE, TAG1, (byte) 5, security, new byte[4], err));
        assertEquals(1, security[0]);
    }

    @Test
    public void afiAndDsfidWriteLockAndRefuse() {
        assertEquals(0, reader.WriteAFI(STATE, TAG1, (byte) 0x33, err));
        assertEquals(0, reader.LockAFI(STATE, TAG1, err));
        assertNotEquals(0, reader.WriteAFI(STATE, TAG1, (byte) 0x34, err));
        assertEquals(0x12, err[0]);
        assertEquals(0, reader.WriteDSFID(STATE, TAG1, (byte) 0x44, err));
        assertEquals(0, reader.LockDSFID(STATE, TAG1, err));
        // Cleared so the next check shows that the DSFID refusal sets 0x12 itself, rather than the
        // value left over from the AFI refusal.
        err[0] = 0;
        assertNotEquals(0, reader.WriteDSFID(STATE, TAG1, (byte) 0x45, err));
        assertEquals(0x12, err[0]);
    }

    @Test
    public void systemInformationShowsAfiAndDsfid() {
        byte[] flag = new byte[1], dsfid = new byte[1], afi = new byte[1], memory = new byte[2];
        reader.WriteAFI(STATE, TAG2, (byte) 0x33, err);
        reader.WriteDSFID(STATE, TAG2, (byte) 0x44, err);
        assertEquals(0, reader.GetSystemInformation(STATE, TAG2, flag, dsfid, afi, memory));
        // flag, DSFID and AFI come back as separate bytes. The two memory bytes are not checked.
        assertArrayEquals(new byte[] {0x0F, 0x44, 0x33}, new byte[] {flag[0], dsfid[0], afi[0]});
    }

    @Test
    public void tcpItemRoundTrip() {
        byte[] length = new byte[1], data = new byte[32];
        // The 3 bytes 7, 8, 9 are stored under the item selected by 2. GetTCPItem returns the
        // length in length[0] and the bytes at the start of data.
        assertEquals(0, reader.SetTCPItem((byte) 2, (byte) 3, new byte[] {7, 8, 9}, err));
        assertEquals(0, reader.GetTCPItem((byte) 2, length, data, err));
        assertEquals(3, length[0]);
        assertArrayEquals(new byte[] {7, 8, 9}, Arrays.copyOf(data, 3));
    }

    @Test
    public void easEnableCheckDisableForBothReadTypes() {
        for (int type = 0; type <= 1; type++) {
            assertEquals(0, reader.EnableEAS(STATE, TAG1, type));
            assertEquals(0, reader.CheckEAS(STATE, TAG1, type));
            assertEquals(0, reader.DisableEAS(STATE, TAG1, type));
            // For both read types, CheckEAS returns 0 while EAS is on and 0xFB once it is
            // disabled.
            assertEquals(0xFB, reader.CheckEAS(STATE, TAG1, type));
        }
    }

    @Test
    public void everyGuardedCallBeforeOpenReturnsMinusOne() {
        hflib closed = new hflib();
        // Every call runs on a reader that was never opened. Each must return -1 before it uses
        // its arguments, which is why the null arrays cause no exception.
        int[] codes = {closed.CloseRf(), closed.OpenRf(), closed.SetAntenna((byte) 1), closed.GetAntenna(),
                closed.SetAntenna_onLine(null), closed.GetAntenna_onLine(null), closed.SetPower((byte) 1),
                closed.GetPower(), closed.GetReaderRunStatus(null, null, null, null, null),
                closed.GetAntennaSWR(null, null), closed.SetSafeThreshold((byte) 1, (byte) 1, (byte) 1),
                closed.GetSafeThreshold(null, null, null), closed.OperatingVoltage(null),
                closed.Inventory_Collection((byte) 0, null, null, null), closed.GetNoiseMeasurement(),
                closed.GetTagSNR(null, null, null), closed.ResetToReady(STATE, null, null),
                closed.Inventory(STATE, null, null), closed.ReadSingleBlock(STATE, null, (byte) 0, null, null, null),
                closed.WriteSingleBlock(STATE, null, (byte) 0, null, null),
                closed.ReadMultipleBlock(STATE, null, (byte) 0, (byte) 1, null, null, null),
                closed.LockBlock(STATE, null, (byte) 0, null), closed.WriteAFI(STATE, null, (byte) 0, null),
                closed.LockAFI(STATE, null, null), closed.WriteDSFID(STATE, null, (byte) 0, null),
                closed.LockDSFID(STATE, null, null), closed.SetTCPItem((byte) 0, (byte) 0, null, null),
                closed.GetTCPItem((byte) 0, null, null, null),
                closed.GetSystemInformation(STATE, null, null, null, null, null), closed.EnableEAS(STATE, null, 0),
                closed.DisableEAS(STATE, null, 0), closed.CheckEAS(STATE, null, 0),
                closed.GetReaderInformationInfo(null, null, null, null, null)};
        for (int code : codes) {
            assertEquals(-1, code);
        }
    }

    @Test
    public void callAfterCloseReturnsMinusOne() {
        // The reader is closed inside the test, so the @After close calls CloseReader again.
        reader.CloseReader();
        assertEquals(-1, reader.OpenRf());
        assertEquals(-1, reader.GetPower());
    }

    @Test
    public void absentUidGetsNoTagCode() {
        // uid(1) is not in the field, so the read gets the no-tag code rather than a link or tag
        // error.
        assertEquals(0xFB, reader.ReadSingleBlock(STATE, uid(1), (byte) 0, new byte[1], new byte[4], err));
    }
}
