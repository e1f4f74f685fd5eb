/*
 * Opens a reader on the port and speed given in the first two arguments and prints its antenna
 * count and type. It then takes an inventory and prints each 8-byte UID. If tags were found, it
 * writes the four bytes from the third argument into block 0 of the first tag, reads that block
 * back and closes the reader. Each call returns 0 on success and a code otherwise; only a failed
 * open ends the run early.
 */
import com.milerio.hf.hflib;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Opens the reader on an RS232 port, lists the tags in its field, writes four bytes into block 0
 * of the first tag and reads them back. Arguments: port, speed, the four bytes as 8 hex digits.
 */
public class ReaderExample {
    public static void main(String[] args) {
        HexFormat hex = HexFormat.of();
        hflib reader = new hflib();
        // Outside Android there is no Context to hand on; hflib only stores it.
        int code = reader.OpenReader(Integer.parseInt(args[1]), args[0], 0, 0, null);
        if (code != 0) {
            System.out.println("OpenReader failed: " + code);
            return;
        }
        System.out.println("AntennaCount " + reader.AntennaCount + ", ReaderType " + reader.ReaderType);
        // Holds 16 UIDs of 8 bytes each. Inventory reports how many slots it filled through the
        // one-element count array.
        byte[] uids = new byte[8 * 16];
        int[] count = new int[1];
        code = reader.Inventory((byte) 0, uids, count);
        if (code != 0) {
            System.out.println("Inventory failed: " + code);
        }
        for (int i = 0; i < count[0]; i++) {
            // UID i occupies bytes 8*i up to 8*i+8 exclusive; for i = 1 that is bytes 8 to 15.
            System.out.println("UID " + hex.formatHex(uids, 8 * i, 8 * i + 8));
        }
        if (code == 0 && count[0] > 0) {
            byte[] uid = Arrays.copyOf(uids, 8), data = new byte[4], errorCode = new byte[1];
            // parseHex turns the 8 hex digits into the 4 bytes of one block. The first 0 is the
            // state byte and the second is block 0.
            code = reader.WriteSingleBlock((byte) 0, uid, (byte) 0, hex.parseHex(args[2]), errorCode);
            if (code != 0) {
                System.out.println("WriteSingleBlock failed: " + code);
            }
            // The new one-byte array takes the block's security status, which is not printed.
            code = reader.ReadSingleBlock((byte) 0, uid, (byte) 0, new byte[1], data, errorCode);
            System.out.println(code == 0 ? "Block 0 " + hex.formatHex(data) : "ReadSingleBlock failed: " + code);
        }
        reader.CloseReader();
    }
}
