/*
 * Wraps a native reader library, loaded when the class initializes, behind one connection handle
 * kept in FrmHandle. OpenReader connects over a serial port or over TCP, depending on mcType. It
 * stores the descriptor the native side writes into a one-element array, then queries reader info
 * to set AntennaCount and ReaderType. Almost every other public method checks the handle and
 * forwards its arguments plus the handle to a private native overload, returning the native int
 * status, with -1 when no link is open. OpenReader must succeed before the other calls do
 * anything, and CloseReader ends the link.
 */
package com.milerio.hf;

import android.content.Context;

public class hflib {
    /**
     * Copied into uhf_addr by each OpenReader; (byte) -1 has all bits set, i.e. 0xFF.
     */
    private byte addr = (byte) -1;
    private int uhf_speed;
    private byte uhf_addr;
    private Context mContext;
    private String Serial;
    /**
     * Passed to the native connect call as its savedata argument.
     */
    private int logswitch;
    /**
     * Chooses the transport: 0 is serial, any other value is TCP. CloseReader reads it again to
     * pick the matching disconnect call.
     */
    private int mType = 0;
    /**
     * -1 means no open connection, and every guarded method checks for it. A successful
     * OpenReader replaces it, and CloseReader sets it back to -1.
     */
    private int FrmHandle = -1;
    public int AntennaCount = 0;
    public int ReaderType = 0;

    public void hflib() {
    }

    static {
        // Runs once, when the class is first initialized. If the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError, so the class fails to initialize and
        // none of the native methods can be used.
        System.loadLibrary("tzf");
    }

    /**
     * tty_speed is the baud rate for serial and the port number for TCP, and serial is the device
     * name or the IP address. Returns 0 only when both connecting and the reader-info query
     * succeed; otherwise it returns the first nonzero native status, or -1 if an exception is
     * thrown.
     */
    public int OpenReader(int tty_speed, String serial, int mcType, int log_switch, Context mCt) {
        try {
            // A link that is still open is closed first, so its handle is not lost.
            CloseReader();
            int reply1 = 0x30;

            uhf_speed = tty_speed;
            uhf_addr = this.addr;

            mContext = mCt;
            Serial = serial;
            logswitch = log_switch;
            // The transport type is overwritten only after the CloseReader call above. That way an
            // old link is disconnected with its own transport, not the one just requested.
            mType = mcType;
            // A one-element array serves as an out parameter, so the native connect can hand back
            // the descriptor. It is preset to -1.
            int[] fd = new int[1];
            fd[0] = -1;
            if (mType == 0) {
                reply1 = ConnectRS232(Serial, uhf_speed, fd, logswitch);
            } else {
                reply1 = ConnectTcp(Serial, uhf_speed, fd, logswitch);
            }
            // The descriptor is stored only on a successful connect. On failure FrmHandle keeps
            // the value CloseReader left, so the guarded methods still refuse to run.
            if (reply1 == 0) {
                FrmHandle = fd[0];
                byte[] RFU = new byte[2];
                byte[] TVersionInfo = new byte[2];
                byte[] ReadType = new byte[1];
                byte[] TrType = new byte[1];
                byte[] ScanTime = new byte[1];
                reply1 = GetReaderInfo(TVersionInfo, RFU, ReadType, TrType, ScanTime, FrmHandle);
                if (reply1 == 0) {
                    // Only the low five bits count, plus one. For example RFU[0] = 0x23 gives 0x23
                    // & 0x1F = 3, so 4 antennas. If the query fails, AntennaCount and ReaderType
                    // keep their earlier values.
                    AntennaCount = (RFU[0] & 0x1F) + 1;
                    // Masking makes the byte unsigned, e.g. byte -128 becomes 128.
                    ReaderType = ReadType[0] & 0xFF;

                }
            }
            // A nonzero value here can mean the link is open but the info query failed. FrmHandle
            // is already set in that case.
            return reply1;
        } catch (Exception ex) {
            return - 1;
        }
    }

    public int CloseReader() {
        int result = 0;
        // Only a positive handle is disconnected, and then reset to -1. The method returns 0
        // whatever the disconnect reports.
        if ( FrmHandle > 0) {
            if (mType == 0) {
                // The disconnect status is stored but not returned.
                result = DisconnectRS232(FrmHandle);
            } else {
                result = DisconnectTcp(FrmHandle);
            }
            FrmHandle = -1;
        }
        return 0;
    }

    /**
     * Guards with FrmHandle > 0 rather than == -1. Any nonzero native status collapses to -1, and
     * success to 0. The native call fills the five caller arrays, so they must be allocated by the
     * caller.
     */
    public int GetReaderInformationInfo(byte[] VersionInfo, byte[] RFU, byte[] ReaderType, byte[] TrType, byte[] InventoryScanTime) {
        try {
            if (FrmHandle > 0) {
                int result = GetReaderInfo(VersionInfo, RFU, ReaderType, TrType, InventoryScanTime, FrmHandle);
                if( result != 0)
                    return -1;
                return 0;
            } else {
                return -1;
            }
        }catch(Exception ex){
            return -1;
        }
    }

    /**
     * The public no-argument method and the private native method share a name; Java overloading
     * picks the native one because of its extra int handle argument.
     */
    public int CloseRf() {
        if (FrmHandle == -1)
            return -1;
        return CloseRf(FrmHandle);
    }

    public int OpenRf() {
        if (FrmHandle == -1)
            return -1;
        return OpenRf(FrmHandle);
    }

    /**
     * Zeroes every element in place; a null array throws NullPointerException.
     */
    private void ClearArray(byte[] source) {
        for (int i = 0; i < source.length; i++) {
            source[i] = 0;
        }
    }

    public int SetAntenna(byte Antenna) {
        if (FrmHandle == -1)
            return -1;
        return SetActiveANT(Antenna, FrmHandle);
    }

    /**
     * Returns the active antenna as an unsigned value from 0 to 255, so -1 can only mean no link
     * or a nonzero native status.
     */
    public int GetAntenna() {
        if (FrmHandle == -1)
            return -1;
        byte[] Antenna = new byte[1];
        int result = GetActiveANT(Antenna, FrmHandle);
        if (result == 0)
            return Antenna[0] & 0xFF;
        return -1;
    }
    /**
     * Forwards the array to the native SetAntenna(byte[], int). The single-byte SetAntenna instead
     * uses SetActiveANT.
     */
    public int SetAntenna_onLine(byte[] Antenna) {
        if (FrmHandle == -1)
            return -1;
        return SetAntenna(Antenna, FrmHandle);
    }

    /**
     * Unlike GetAntenna, returns the raw native status and leaves the value in Antenna[0].
     */
    public int GetAntenna_onLine(byte[] Antenna) {
        if (FrmHandle == -1)
            return -1;
        return GetActiveANT(Antenna, FrmHandle);
    }

    public int SetPower(byte Power) {
        if (FrmHandle == -1)
            return -1;
        return SetPower(Power, FrmHandle);
    }

    /**
     * Same unsigned pattern as GetAntenna: 0 to 255 on success, -1 otherwise.
     */
    public int GetPower() {
        if (FrmHandle == -1)
            return -1;
        byte[] Power = new byte[1];
        int result = GetPower(Power, FrmHandle);
        if (result == 0)
            return Power[0] & 0xFF;
        return -1;
    }

    /**
     * The native call writes into the five caller arrays; its status is returned unchanged.
     */
    public int GetReaderRunStatus(byte[] PAvolt, byte[] PAcur, byte[] pwrForward,
                                  byte[] pwrReverse, byte[] Temperature) {
        if (FrmHandle == -1)
            return -1;
        return GetReaderRunStatus(PAvolt, PAcur, pwrForward, pwrReverse, Temperature, FrmHandle);
    }

    /**
     * Output arrives in the two caller arrays; the return value is the raw native status.
     */
    public int GetAntennaSWR(byte[] SWR_int, byte[] SWR_dec) {
        if (FrmHandle == -1)
            return -1;
        return GetAntennaSWR(SWR_int, SWR_dec, FrmHandle);
    }

    /**
     * The three limits are passed as single bytes; the native status is returned unchanged.
     */
    public int SetSafeThreshold(byte Temp, byte SWR_int, byte SWR_dec) {
        if (FrmHandle == -1)
            return -1;
        return SetSafeThreshold(Temp, SWR_int, SWR_dec, FrmHandle);
    }

    public int GetSafeThreshold(byte[] Temp, byte[] SWR_int, byte[] SWR_dec) {
        if (FrmHandle == -1)
            return -1;
        return GetSafeThreshold(Temp, SWR_int, SWR_dec, FrmHandle);
    }


    /**
     * The reading arrives in Voltage; the raw native status is returned.
     */
    public int OperatingVoltage(byte[] Voltage) {
        if (FrmHandle == -1)
            return -1;
        return OperatingVoltage(Voltage, FrmHandle);
    }

    /**
     * cardnum is a one-element out parameter for the count, and Data receives the collected
     * records from the native side.
     */
    public int Inventory_Collection(byte Option, byte[] Target_Ant, byte[] Data, int[] cardnum) {
        if (FrmHandle == -1)
            return -1;
        return Inventory_Collection(Option, Target_Ant, Data, cardnum, FrmHandle);
    }

    /**
     * Returns the noise byte as unsigned 0 to 255, or -1 on no link or native failure.
     */
    public int GetNoiseMeasurement() {
        if (FrmHandle == -1)
            return -1;
        byte[] _Noise = new byte[1];
        int result = GetNoiseMeasurement(_Noise, FrmHandle);
        if (result == 0)
            return _Noise[0] & 0xFF;
        return -1;
    }

    /**
     * UID is the input; SNR and _Noise are filled by the native call.
     */
    public int GetTagSNR(byte[] UID, byte[] SNR, byte[] _Noise) {
        if (FrmHandle == -1)
            return -1;
        return GetTagSNR(UID, SNR, _Noise, FrmHandle);
    }
    public int ResetToReady(byte state, byte[] UID, byte[] errorCode) {
        if (FrmHandle == -1)
            return -1;
        return ResetToReady(state, UID, errorCode, FrmHandle);
    }

    /**
     * CardNum[0] receives the count, and UID receives the identifiers; the caller sizes both
     * arrays.
     */
    public int Inventory(byte state, byte[] UID, int[] CardNum) {
        if (FrmHandle == -1)
            return -1;
        return Inventory(state, UID, CardNum, FrmHandle);
    }

    /**
     * Data and ErrorCode are filled by the native call. The status it returns is passed through,
     * so callers check both.
     */
    public int ReadSingleBlock(byte state, byte[] UID, byte blockNumber
            , byte[] SecurityWord, byte[] Data, byte[] ErrorCode) {
        if (FrmHandle == -1)
            return -1;
        return ReadSingleBlock(state, UID, blockNumber,
                SecurityWord, Data, ErrorCode, FrmHandle);
    }

    public int WriteSingleBlock(byte state, byte[] UID,
                                byte blockNumber, byte[] Data, byte[] ErrorCode) {
        if (FrmHandle == -1)
            return -1;
        return WriteSingleBlock(state, UID, blockNumber,
                Data, ErrorCode, FrmHandle);
    }
    /**
     * startblockNumber and numberOfBlock are passed as bytes, so Data must be large enough for
     * every requested block.
     */
    public int ReadMultipleBlock(byte state, byte[] UID
            , byte startblockNumber, byte numberOfBlock,
                                 byte[] SecurityWord, byte[] Data, byte[] ErrorCode) {
        if (FrmHandle == -1)
            return -1;
        return ReadMultipleBlock(state, UID,
                startblockNumber, numberOfBlock,SecurityWord,
                Data, ErrorCode, FrmHandle);
    }

    public int LockBlock(byte state, byte[] UID, byte blockNumber, byte[] ErrorCode) {
        if (FrmHandle == -1)
            return -1;
        return LockBlock(state, UID, blockNumber, ErrorCode, FrmHandle);
    }
    public int WriteAFI(byte state, byte[] UID, byte afi, byte[] ErrorCode) {
        if (FrmHandle == -1)
            return -1;
        return WriteAFI(state, UID, afi, ErrorCode, FrmHandle);
    }

    public int LockAFI(byte state, byte[] UID, byte[] ErrorCode) {
        if (FrmHandle == -1)
            return -1;
        return LockAFI(state, UID, ErrorCode, FrmHandle);
    }
    public int WriteDSFID(byte state, byte[] UID, byte dsfid, byte[] ErrorCode) {
        if (FrmHandle == -1)
            return -1;
        return WriteDSFID(state, UID, dsfid, ErrorCode, FrmHandle);
    }
    public int LockDSFID(byte state, byte[] UID, byte[] ErrorCode) {
        if (FrmHandle == -1)
            return -1;
        return LockDSFID(state, UID, ErrorCode, FrmHandle);
    }

    /**
     * Only the item number, length and data reach the native call; ErrorCode is not forwarded.
     */
    public int SetTCPItem(byte _ItemNo, byte _ItemLen, byte[] _ItemData, byte[] ErrorCode) {
        if (FrmHandle == -1)
            return -1;
        return SetTCPItem(_ItemNo, _ItemLen, _ItemData, FrmHandle);
    }

    /**
     * _ItemLen and _ItemData are out arrays written by the native call.
     */
    public int GetTCPItem(byte _ItemNo, byte[] _ItemLen, byte[] _ItemData, byte[] ErrorCode) {
        if (FrmHandle == -1)
            return -1;
        return GetTCPItem(_ItemNo, _ItemLen, _ItemData, FrmHandle);
    }
    /**
     * The four output arrays are filled by the native call, and its status is returned unchanged.
     */
    public int GetSystemInformation(byte state, byte[] UID, byte[] InformationFlag,
                                    byte[] DSFID, byte[] AFI, byte[] MemorySize) {
        if (FrmHandle == -1)
            return -1;
        return GetSystemInformation(state, UID, InformationFlag, DSFID, AFI, MemorySize, FrmHandle);
    }

    /**
     * ReadType is supplied by the caller and is not the ReaderType field set by OpenReader. 0
     * selects SetEASAlarm, and any other value selects the _Tzf variant.
     */
    public int EnableEAS(byte state, byte[] UID, int ReadType) {
        if (FrmHandle == -1)
            return -1;
        if(ReadType == 0){
            return SetEASAlarm(state, UID, FrmHandle);}
        else{
            return SetEASAlarm_Tzf(state, UID, FrmHandle);
         }
    }
    /**
     * Same selection as EnableEAS: 0 calls ReSetEAS, any other value calls ReSetEAS_Tzf.
     */
    public int DisableEAS(byte state, byte[] UID, int ReadType) {
        if (FrmHandle == -1)
            return -1;
        if(ReadType == 0) {
            return ReSetEAS(state, UID, FrmHandle);

        }else
            return ReSetEAS_Tzf(state, UID, FrmHandle);
    }

    /**
     * 0 calls DetectEASAlarm, any other value calls DetectEASAlarm_Tzf, and the native status is
     * returned as is.
     */
    public int CheckEAS(byte state, byte[] UID, int ReadType) {
        if (FrmHandle == -1)
            return -1;
        if(ReadType == 0)
            return DetectEASAlarm(state, UID, FrmHandle);
        else
          return DetectEASAlarm_Tzf(state, UID, FrmHandle);
    }

    /**
     * savedata receives OpenReader's log_switch, and on success the native side writes the
     * descriptor into _nFd[0].
     */
    private native int ConnectRS232(String Serial, int uhf_speed, int[] _nFd, int savedata);
    private native int DisconnectRS232(int _nFd);
    /**
     * port receives OpenReader's tty_speed, so one field serves as both baud rate and port.
     */
    private native int ConnectTcp(String ipaddr, int port, int[] _nFd, int savedata);
    private native int DisconnectTcp(int _nFd);

    private native int OpenRf(int _nFd);
    private native int CloseRf(int _nFd);

    /**
     * Fills the five output arrays, and OpenReader reads RFU[0] and ReaderType[0] from them.
     */
    private native int GetReaderInfo(byte[] VersionInfo, byte[] RFU, byte[] ReaderType, byte[] TrType, byte[] InventoryScanTime, int _nFd);

    //====================Config functions===================================
    private native int SetActiveANT(byte Antenna, int _nFd);
    private native int GetActiveANT(byte[] Antenna, int _nFd);
    private native int SetPower(byte Power, int _nFd);
    private native int GetPower(byte[] Power, int _nFd);
    private native int GetReaderRunStatus(byte[] PAvolt, byte[] PAcur, byte[] pwrForward,
                                          byte[] pwrReverse, byte[] Temperature, int _nFd);
    private native int GetAntennaSWR(byte[] SWR_int, byte[] SWR_dec, int _nFd);
    private native int SetSafeThreshold(byte Temp, byte SWR_int, byte SWR_dec, int _nFd);
    private native int GetSafeThreshold(byte[] Temp, byte[] SWR_int, byte[] SWR_dec, int _nFd);

    private native int OperatingVoltage(byte[] Voltage, int _nFd);
    private native int Inventory_Collection(byte Option, byte[] Target_Ant,
                                            byte[] Data, int[] cardnum, int _nFd);
    private native int GetNoiseMeasurement(byte[] Noise, int _nFd);
    private native int GetTagSNR(byte[] UID, byte[] SNR, byte[] _Noise, int _nFd);

    private native int  ResetToReady(byte state, byte[] UID, byte[] errorCode, int _nFd);
    private native int Inventory(byte state,  byte[] UID, int[] CardNum, int _nFd);
    private native int StopInventory(int _nFd);
    private native int SetAntenna(byte[] Antenna, int _nFd);
    private native int Inventory_OnLine(byte state,  byte[] UID, int[] CardNum, int _nFd);
    private native int Inventory_OffLine(byte state,  byte[] UID, int[] CardNum, int _nFd);
    private native int ReadSingleBlock(byte state, byte[] UID, byte blockNumber,
                                       byte[] SecurityWord, byte[] Data, byte[] ErrorCode, int _nFd);
    private native int WriteSingleBlock(byte state, byte[] UID,
                                        byte blockNumber, byte[] Data, byte[] ErrorCode, int _nFd);
    private native int ReadMultipleBlock(byte state, byte[] UID
            , byte startBlockNumber, byte numberOfBlock,
                                         byte[] SecurityWord, byte[] Data, byte[] ErrorCode, int _nFd);
    private native int LockBlock(byte state, byte[] UID, byte blockNumber, byte[] ErrorCode, int _nFd);
    private native int WriteAFI(byte state, byte[] UID, byte afi, byte[] ErrorCode, int _nFd);
    private native int LockAFI(byte state, byte[] UID, byte[] ErrorCode, int _nFd);
    private native int WriteDSFID(byte state, byte[] UID, byte dsfid, byte[] ErrorCode, int _nFd);
    private native int LockDSFID(byte state, byte[] UID, byte[] ErrorCode, int _nFd);

    private native int SetTCPItem(byte _ItemNo, byte _ItemLen, byte[] _ItemData, int _nFd);
    private native int GetTCPItem(byte _ItemNo, byte[] _ItemLen, byte[] _ItemData, int _nFd);

    private native int GetSystemInformation(byte state, byte[] UID, byte[] InformationFlag,
                                            byte[] DSFID, byte[] AFI, byte[] MemorySize, int _nFd);
    /**
     * Three EAS natives are paired with three _Tzf variants below; the public EAS methods choose
     * between each pair by their ReadType argument.
     */
    private native int SetEASAlarm(byte state, byte[] UID, int _nFd);
    private native int ReSetEAS(byte state, byte[] UID, int _nFd);
    private native int DetectEASAlarm(byte state, byte[] UID, int _nFd);

    private native int SetEASAlarm_Tzf(byte state, byte[] UID, int _nFd);
    private native int ReSetEAS_Tzf(byte state, byte[] UID, int _nFd);
    private native int DetectEASAlarm_Tzf(byte state, byte[] UID, int _nFd);
}
