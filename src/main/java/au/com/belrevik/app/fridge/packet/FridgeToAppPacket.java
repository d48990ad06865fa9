/*
 * Decodes and edits the 11-byte status frame a fridge sends to the app, then turns its fields into
 * temperatures, voltage, flags, error codes and log text. Each accessor reads or writes one slot
 * of the shared data array by the fixed index constants, and bit flags are packed into the two
 * settings bytes. Every named setter ends by recalculating the checksum byte, so the frame stays
 * consistent after each edit. Temperature getters and setters depend on the units bit in the
 * second settings byte, so that bit must hold the right value before temperatures are written or
 * read. Error codes are derived from the compressor and system error bytes and mapped to localized
 * title and description strings.
 */
package au.com.belrevik.app.fridge.packet;

import android.util.Base64;
import android.util.Log;

import au.com.belrevik.app.App;
import au.com.belrevik.app.Conversion;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;

import java.util.Arrays;

//  TEMPERATURE: 2
//  Voltage: 2
//    Setting1: 1
//  Setting2: 1
//  Compressor Malfunction: 1
//  System Error: 1
//  Set temperature: 1
//  Device ID: 1
//  CHECKSUM: 1
public class FridgeToAppPacket extends FridgePacket
{
	/**
	 * Backing frame, always 11 bytes when built here; it starts zero-filled and stays that way
	 * when the constructor rejects its input.
	 */
	private byte data[] = new byte[11];

	/**
	 * Error codes returned by getErrorCode and used as keys for the string lookups; 0 means no
	 * error.
	 */
	public static final int TBERR_OK			= 0x00;

	public static final int TBERR_CHECK1		= 0x01;
	public static final int TBERR_CHECK2		= 0x02;
	public static final int TBERR_CHECK3		= 0x03;
	public static final int TBERR_CHECK4		= 0x04;
	public static final int TBERR_CHECK5		= 0x05;
	public static final int TBERR_CHECK6		= 0x06;   // Bootable Error
	public static final int TBERR_CHECK7		= 0x07;   // Bootable Error

	/**
	 * Byte offsets within the frame, in the same order as the layout listed above the class; the
	 * checksum sits last at offset 10.
	 */
	private static final int TBTMSB		= 0;
	private static final int TBTLSB		= 1;
	private static final int TBVMSB		= 2;
	private static final int TBVLSB		= 3;
	private static final int TBSET1		= 4;
	private static final int TBSET2		= 5;
	private static final int TBCERR		= 6; // Compressor Malfunction
	private static final int TBSERR		= 7; // System Error
	private static final int TBTSET		= 8;
	private static final int TBDVID		= 9;
	private static final int TBCHKS		= 10;

	/**
	 * Bit positions within the first settings byte; bits 0 and 1 together form a two-bit ABS
	 * value.
	 */
	private static final int TBSET1_ABS_LSB = 0;
	private static final int TBSET1_ABS_MSB = 1;
	private static final int TBSET1_DIM = 2;
	private static final int TBSET1_ELEMENTSS2 = 3;

	/**
	 * Bit positions within the second settings byte, which holds all on/off status flags.
	 */
	private static final int TBSET2_COMPRESSOR_STATUS = 0;
	private static final int TBSET2_STANDBY = 1;
	private static final int TBSET2_UNITS = 2;
	private static final int TBSET2_AC_CUT_IN = 3;
	private static final int TBSET2_ALARM = 4;
	private static final int TBSET2_LOCK_ENABLED = 5;
	private static final int TBSET2_LOCK_ENGAGED = 6;
	private static final int TBSET2_LID_STATUS = 7;

	public static FridgeToAppPacket CreateFromBase64(String base64Packet)
	{
		// Android Base64.decode throws IllegalArgumentException on malformed input; a 12-byte
		// result is trimmed by the constructor.
		final byte[] data = Base64.decode(base64Packet, Base64.DEFAULT);

		return new FridgeToAppPacket(data);
	}


	/**
	 * Private constructor for demo packet function
	 */
	private FridgeToAppPacket()
	{

	}

	/**
	 * Constructor for Fridge --> App packet
	 */
	public FridgeToAppPacket(byte data[])
	{
		// Null or short input returns early without logging, leaving the zero-filled default
		// frame.
		if(data==null || data.length < 11)
			return;

		// For 12 bytes, the first byte is dropped and the last 11 are copied, so indexes 1..11
		// become 0..10.
		if(data.length==12)//this packet could be just byte[12] or byte[11] with redundant byte[0].
		{
			this.data = Arrays.copyOfRange(data, data.length-11, data.length);
		}
		else if(data.length==11)
			this.data = data;
		else
			Log.e("FridgePacket", "Fridge packet constructed with invalid data length");

		// Validity only logs; the packet is still built and usable, whether or not the check
		// passes.
		if(!isValid(this.data))
			Log.e("FridgePacket", "Fridge packet constructed with invalid data");
	}

	public static FridgeToAppPacket CreateDemoPacket()
	{
		// Uses the private constructor so the frame starts zero-filled and only the listed bytes
		// need setting.
		final FridgeToAppPacket packet = new FridgeToAppPacket();

		packet.data[TBTMSB] = 0;
		packet.data[TBTLSB] = 8;
		packet.data[TBVMSB] = 0;
		packet.data[TBVLSB] = 122;
		packet.data[TBSET1] = 0;
		// 0x13 sets compressor bit 0, standby bit 1 and alarm bit 4, leaving the units bit clear,
		// so the demo reads in Celsius: raw temperature 8 gives 4 and raw target 10 gives 5.
		packet.data[TBSET2] = 0x13;
		packet.data[TBCERR] = 0;
		packet.data[TBSERR] = 0;
		packet.data[TBTSET] = 10;
		packet.data[TBDVID] = 0;

		// The checksum must be recomputed after the direct writes above, since they bypass the
		// setters.
		packet.recalculateChecksum();

		return packet;
	}

	public static String getSystemErrorTitleString(final int errorCode)
	{
		// The OK code returns an empty title before any resource lookup.
		if(errorCode == TBERR_OK)
			return "";

		switch(errorCode)
		{
			case TBERR_CHECK1:
				return App.getInstance().getString(R.string.fridge_err_check1_title);
			case TBERR_CHECK2:
				return App.getInstance().getString(R.string.fridge_err_check2_title);
			case TBERR_CHECK3:
				return App.getInstance().getString(R.string.fridge_err_check3_title);
			case TBERR_CHECK4:
				return App.getInstance().getString(R.string.fridge_err_check4_title);
			case TBERR_CHECK5:
				return App.getInstance().getString(R.string.fridge_err_check5_title);
			case TBERR_CHECK6:
				return App.getInstance().getString(R.string.fridge_err_check6_title);
			case TBERR_CHECK7:
				return App.getInstance().getString(R.string.fridge_err_check7_title);
			default:
				break;
		}

		return "";
	}
	public static String getSystemErrorDescString(final int errorCode)
	{
		if(errorCode==TBERR_OK)
			return "";

		// Loaded before the switch, so unknown codes still fetch it but then fall through to an
		// empty string.
		final String defaultErrorTest = App.getInstance().getString(R.string.fridge_err_default_text);

		switch(errorCode)
		{
			// Codes 1, 3 and 5 prefix a code-specific sentence plus a space to the default text;
			// codes 2, 4, 6 and 7 return the default text alone.
			case TBERR_CHECK1:
				return App.getInstance().getString(R.string.fridge_err_check1_desc) + " " + defaultErrorTest;
			case TBERR_CHECK2:
				return defaultErrorTest;
			case TBERR_CHECK3:
				return App.getInstance().getString(R.string.fridge_err_check3_desc) + " " + defaultErrorTest;
			case TBERR_CHECK4:
				return defaultErrorTest;
			case TBERR_CHECK5:
				return App.getInstance().getString(R.string.fridge_err_check5_desc) + " " + defaultErrorTest;
			case TBERR_CHECK6:
			case TBERR_CHECK7:
				return defaultErrorTest;
			default:
				break;
		}

		return "";
	}

	@Override
	protected void recalculateChecksum()
	{
		data[TBCHKS] = calculateChecksum(data);
	}

	/**
	 * Divides the combined voltage bytes by 10; setVoltage stores its argument unscaled, so a
	 * value of 122 written there reads back here as 12.2 when the bytes join as MSB then LSB.
	 */
	public float getVoltage() { return (float)combineBytes(data[TBVMSB], data[TBVLSB]) / 10; }
	public void setVoltage(int voltageValue)
	{
		data[TBVLSB] = (byte)(voltageValue & 0xFF);
		// High byte goes to the MSB slot; for 122 that is 0 with 122 in the LSB slot.
		data[TBVMSB] = (byte)(voltageValue >> 8 & 0xFF);
		recalculateChecksum();
	}

	public int getTemp(final GlobalSettingsHub.TemperatureUnit requiredUnit)
	{
		// The base reading is already halved for Celsius frames, so conversion works on whole
		// degrees.
		int temperature = getTemp();
		if(requiredUnit == GlobalSettingsHub.TemperatureUnit.CELSIUS)
		{
			// Units bit 0 means the frame is in Celsius, 1 means Fahrenheit; conversion runs only
			// when the frame's unit differs from the requested one, and the result is rounded to
			// an int.
			if(getTempUnits() != 0) //THIS IS THE TRANSLATION BIT
			{
				temperature = (int)Math.round(Conversion.FtoC(temperature));
			}
		}
		else
		{
			if (getTempUnits() != 1) //THIS IS THE TRANSLATION BIT
			{
				temperature = (int)Math.round(Conversion.CtoF(temperature));
			}
		}

		return temperature;
	}

	public int getTemp()
	{
		// The combined word is cast to byte, keeping only its low eight bits as a signed value
		// from -128 to 127.
		int read_temp = (byte)combineBytes(data[TBTMSB], data[TBTLSB]);
		// Celsius frames carry half-degree steps, so raw 9 gives 4 and raw -7 gives -3, because
		// integer division truncates toward zero.
		if(getTempUnits() == 0)     // 0.5 in Celsius
			read_temp = read_temp / 2;

		return read_temp;
	}
	public void setTemp(int tempInCelsius)
	{
		// Input is always Celsius: Celsius frames store double the value (4 becomes 8), Fahrenheit
		// frames store the rounded conversion.
		if(getTempUnits() == 0)
			tempInCelsius *= 2;
		else
			tempInCelsius = (int)Math.round(Conversion.CtoF(tempInCelsius));

		data[TBTLSB] = (byte)(tempInCelsius & 0xFF);
		data[TBTMSB] = (byte)(tempInCelsius >> 8 & 0xFF);
		recalculateChecksum();
	}
	public int getTempUnits() { return getBitFromByte(data[TBSET2], TBSET2_UNITS); }

	public double getTargetTemp(final GlobalSettingsHub.TemperatureUnit requiredUnit)
	{
		double targetTemp = getTargetTemp();
		if(requiredUnit == GlobalSettingsHub.TemperatureUnit.CELSIUS)
		{
			// The base value is an int already halved for Celsius frames, so a raw 9 yields 4.0
			// before any conversion.
			targetTemp = getTempUnits()==0 ? targetTemp : Conversion.FtoC(targetTemp);
		}
		else
		{
			targetTemp = getTempUnits() == 1 ? targetTemp : Conversion.CtoF(targetTemp);
		}
		return targetTemp;
	}

	public int getTargetTemp()
	{
		// Reads the target as a signed byte, so raw values above 127 come back negative.
		int temp = data[TBTSET];
		if(getTempUnits() == 0)
			temp /= 2;

		return temp;
	}

	public void setTargetTemp(final double targetTemp)
	{
		final boolean celsiusUnits = getTempUnits() == 0;

		// In Celsius the value is doubled and narrowed to a byte, so 4.5 is stored as 9; in
		// Fahrenheit it is converted and rounded first.
		data[TBTSET] = (byte)(celsiusUnits ? targetTemp * 2 : Math.round(Conversion.CtoF(targetTemp)));
		recalculateChecksum();
	}

	/**
	 * Unscaled target byte, without the Celsius halving.
	 */
	public int getTargetTempRaw() {  return data[TBTSET]; }

	public boolean isAcCutInSet() { return 1 == getBitFromByte(data[TBSET2], TBSET2_AC_CUT_IN); } //TBSET2
	public void setAcCutInSet(boolean value)
	{
		data[TBSET2] = setBitInByte(data[TBSET2], TBSET2_AC_CUT_IN, value ? 1 : 0);
		recalculateChecksum();
	}

	public int getCompressorStatus() { return getBitFromByte(data[TBSET2], TBSET2_COMPRESSOR_STATUS); }//TBSET2

	public void setCompressorStatusRunning(boolean value)
	{
		data[TBSET2] = setBitInByte(data[TBSET2], TBSET2_COMPRESSOR_STATUS, value ? 1 : 0);
		recalculateChecksum();
	}

	public int getStandby() { return getBitFromByte(data[TBSET2], TBSET2_STANDBY); }//TBSET2

	public void setStandby(boolean value)
	{
		// The standby bit is inverted: passing true writes 0, which isInStandbyMode reads back as
		// standby.
		data[TBSET2] = setBitInByte(data[TBSET2], TBSET2_STANDBY, value ? 0 : 1);
		recalculateChecksum();
	}

	public boolean isInStandbyMode()   //if value = 0 then in standby = true
	{
		return getStandby()==0;
	}

	public int getLockEnabled() { return getBitFromByte(data[TBSET2], TBSET2_LOCK_ENABLED); }//TBSET2

	public boolean isLockEnabled()
	{
		// Lock enabled is also inverted: bit value 0 means enabled, and setLockEnabled writes 1
		// for false.
		return getLockEnabled()==0;
	}

	public void setLockEnabled(boolean value)
	{
		data[TBSET2] = setBitInByte(data[TBSET2], TBSET2_LOCK_ENABLED, !value ? 1 : 0);
		recalculateChecksum();
	}

	public int getLockEngaged() { return getBitFromByte(data[TBSET2], TBSET2_LOCK_ENGAGED); }   //TBSET2

	public boolean isLockEngaged()         //if value = 0 then lock is engaged
	{
		return getLockEngaged()==0;
	}

	public void setLockEngaged(boolean value)   //if value = 0 then lock is engaged
	{
		// Writes 0 for an engaged lock to match isLockEngaged.
		data[TBSET2] = setBitInByte(data[TBSET2], TBSET2_LOCK_ENGAGED, !value ? 1 : 0);
		recalculateChecksum();
	}

	public int getLidStatus()
	{
		return getBitFromByte(data[TBSET2], TBSET2_LID_STATUS);
	}
	public boolean isLidOpen() { return 1 == getLidStatus(); }

	public int getErrorCode()
	{
		//-------------------------------------------------------------------------------------------------
		//-- If bootable error
		//--------------------------------------------------------------------------------------


		if((data[TBSERR] & 0xFF) == 0x21)      return TBERR_CHECK6;
		if((data[TBSERR] & 0xFF) == 0x41)      return TBERR_CHECK7;
		//-------------------------------------------------------------------------------------------------
		//-- If system error
		//--------------------------------------------------------------------------------------
		if (getBitFromByte(data[TBSERR], 1) != 0) return TBERR_CHECK1;     //-- Bit1 is set
		// Both system bits map to the same code, so a system byte of 0x06 also gives 1.
		if (getBitFromByte(data[TBSERR], 2) != 0) return TBERR_CHECK1;    //-- Bit2 is set
		//-------------------------------------------------------------------------------------------------
		//-- Compressor Malfunction
		//--------------------------------------------------------------------------------------
		if((data[TBCERR] & 0xFF) == 2)      return TBERR_CHECK2;
		if((data[TBCERR] & 0xFF) == 3)      return TBERR_CHECK3;
		if((data[TBCERR] & 0xFF) == 4)      return TBERR_CHECK4;
		if((data[TBCERR] & 0xFF) == 5)      return TBERR_CHECK5;

		return TBERR_OK;
	}


	public String getSystemErrorString(int errorCode)
	{
		if(errorCode==TBERR_OK)
			return "";
		else
			return String.format("Check %d", errorCode);
	}

	public String getSystemErrorTitleString(){
		return getSystemErrorTitleString(getErrorCode());
	}


	public String getSystemErrorDescString(){
		return  getSystemErrorDescString(getErrorCode());
	}

	public String getSystemError(){
		// Returns the same text as getSystemErrorDescString.
		return getSystemErrorDescString(getErrorCode());
	}

	/******* SETTING 1 *********/
	public byte getSetting1Byte(){
		return data[TBSET1];
	}

	public int getAbsValue(){
		int bit1 = getBitFromByte(data[TBSET1],TBSET1_ABS_MSB );
		int bit0 = getBitFromByte(data[TBSET1],TBSET1_ABS_LSB );
		// Builds an eight-digit binary string and parses it, so MSB 1 and LSB 0 give "00000010",
		// which is 2; the result ranges from 0 to 3.
		String bitString = String.format("000000%d%d",bit1,bit0);     //Example result: "000000"+"10"
		return Byte.parseByte(bitString,2);
	}

	public void setAbsVoltageValue(int value) {
		// Only 0, 1 and 2 change the bits; any other value leaves them as they are, but the
		// checksum is still recalculated.
		switch (value) {
			case 0:
				data[TBSET1] = setBitInByte(data[TBSET1], TBSET1_ABS_LSB, 0);
				data[TBSET1] = setBitInByte(data[TBSET1], TBSET1_ABS_MSB, 0);
				break;
			case 1:
				data[TBSET1] = setBitInByte(data[TBSET1], TBSET1_ABS_LSB, 1);
				data[TBSET1] = setBitInByte(data[TBSET1], TBSET1_ABS_MSB, 0);
				break;
			case 2:
				data[TBSET1] = setBitInByte(data[TBSET1], TBSET1_ABS_LSB, 0);
				data[TBSET1] = setBitInByte(data[TBSET1], TBSET1_ABS_MSB, 1);
				break;
			default:
				break;
		}
		recalculateChecksum();
	}


	public int getDimValue(){
		return getBitFromByte(data[TBSET1],TBSET1_DIM );
	}

	public void setDimValue(boolean value) {
		data[TBSET1] = setBitInByte(data[TBSET1], TBSET1_DIM, value ? 1 : 0);
		recalculateChecksum();
	}

	//Elements S2 Support
	public boolean isElementsS2Fridge(){
		int elementsS2Flag = getBitFromByte(data[TBSET1],TBSET1_ELEMENTSS2 );
		return (1 == elementsS2Flag);
	}

	public byte getFridgeDeviceId()
    {
        return data[TBDVID];
    }

	/******************************* LOGGING **********************************************/

	@Override
	public String toString()
	{
		if(data!=null && data.length==11)
		{
			final StringBuilder logMessage = new StringBuilder();

			// Shows the checksum freshly calculated from the bytes, not the stored checksum byte,
			// followed by the validity check.
			logMessage.append("Temp: "+getTemp() + " " + (getTempUnits()==0?"C":"F"))
					.append("\n ** Volts: "+getVoltage() + " V")
					.append("\n ** Settings 1: " + data[TBSET1])
					.append(logSettings1())
					.append("\n ** Settings 2: ["+(int)data[TBSET2]+"] "+ byteToBinary(data[TBSET2]))
					.append(logSettings2())
					.append("\n ** Compressor Malfunction: " + data[TBCERR])
					.append("\n ** System Malfunction: " + data[TBSERR])
					.append("\n ** Error code: "+getErrorCode())
					.append("\n ** Set Temperature: "+getTargetTemp() + " " + (getTempUnits()==0?"C":"F"))
					.append("\n ** Device ID: "+data[TBDVID])
					.append("\n ** Checksum: "+calculateChecksum(data))
					.append("\n ** Valid: "+isValid(data));

			return logMessage.toString();
		}
		else
		{
			return "Invalid Packet: Incorrect packet size detected";
		}
	}

	@Override
	public void logPacketToConsole()
	{
		// Raw bytes are dumped before the length check, so they print even for an invalid frame;
		// both branches log at error level.
		outputByteData(data);

		if(data!=null && data.length==11)
		{
			Log.e("FridgePacket", toString());
		}
		else
		{
			Log.e("FridgePacket","Invalid Packet: Incorrect packet size detected");
		}
	}

	public String logSettings1(){
		return "\n ** ABS : "+getAbsValue()+
				" Dim : "+ getDimValue();
	}


	public String logSettings2()
	{
		final StringBuilder logMessage = new StringBuilder();

		// Labels follow the same bit meanings as the accessors, including the inverted standby and
		// lock bits.
		logMessage.append("\n ** Compressor Status: "+ (getBitFromByte(data[TBSET2],TBSET2_COMPRESSOR_STATUS)==1?"RUN":"IDLE"))
				.append("\n ** Standby: " +(getBitFromByte(data[TBSET2],TBSET2_STANDBY )==0?"STANDBY ON":"STANDBY OFF"))
				.append("\n ** Units: "+(getBitFromByte(data[TBSET2],TBSET2_UNITS )==0?"Celsius":"Fahrenheit"))
				.append("\n ** AC Cut in: "+ (getBitFromByte(data[TBSET2],TBSET2_AC_CUT_IN )==0?"No":"Yes" ))
				.append("\n ** Alarm: "+ (getBitFromByte(data[TBSET2],TBSET2_ALARM )==0?"Allow":"Forbid" ))
				.append("\n ** Lock Enabled: "+(getBitFromByte(data[TBSET2],TBSET2_LOCK_ENABLED )==0?"Enabled":"Disabled"))
				.append("\n ** Lock Engaged: "+ (getBitFromByte(data[TBSET2],TBSET2_LOCK_ENGAGED )==0?"Engaged":"Disengaged" ))
				.append("\n ** Lid Status: "+(getBitFromByte(data[TBSET2],TBSET2_LID_STATUS )==1?"Open":"Closed" ));

		return logMessage.toString();
}

	/**
	 * Masking with 0xFF avoids sign extension, and spaces from the width padding become zeros, so
	 * 5 prints as "00000101" and -1 as "11111111".
	 */
	public String  byteToBinary(byte value) { return String.format("%8s", Integer.toBinaryString(value & 0xFF)).replace(' ', '0');}

	public boolean isValid() { return isValid(data); }

	/**
	 * Returns the backing array itself, so edits to it change this packet without updating the
	 * checksum.
	 */
	public byte [] getByteData() { return data; }

	public boolean hasStatusError() { return getErrorCode() != TBERR_OK; }

	/**
	 * Writes one byte directly with no index check beyond the array's own and no checksum
	 * recalculation.
	 */
	public void setDataByteValue(int byteIndex,byte value) { data[byteIndex] = value; }

	public String getStatusError() {
		final int errorCode = getErrorCode();
		// Returns null rather than an empty string when there is no error.
		return errorCode != TBERR_OK ? getSystemErrorString(errorCode) : null;
	}
}
