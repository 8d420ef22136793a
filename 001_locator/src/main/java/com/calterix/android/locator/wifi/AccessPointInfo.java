package com.calterix.android.locator.wifi;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.MacAddress;
import com.calterix.android.locator.base.Serializer;
import com.calterix.android.locator.base.XmlHelper;
import com.calterix.android.locator.interfaces.ISerialize;
import com.calterix.android.locator.math.MathLocator;

import java.io.IOException;

/**
 * Describes one access point seen in a scan. The binary form starts with OBJ_HASH_ID and the
 * version, and deserialize must read the fields in the same order serialize writes them.
 */
public class AccessPointInfo  implements ISerialize
{
	public final int OBJ_HASH_ID = MathLocator.GetHash("WifiAccessPointInfo");
	public final short THIS_SERIALIZE_VERSION=1;

	public enum ApMode
	{
		INFRASTRUCTURE(0), AD_HOC(1);

		private int code;   
	    private ApMode(int code) { this.code = code; }
	    public int getCode() { return code; }

	    /**
	     * Unknown codes map to AD_HOC rather than failing.
	     */
	    public static ApMode fromCode(int code)
	    {
	    	   switch(code)
	    	   {
	    	      case 0: return INFRASTRUCTURE;
	    	      case 1: return AD_HOC;
	    	   }

	    	   return AD_HOC;
	    }
	}
	
	public int getRssi()
	{
		return rssi;
	}
	public void setRssi(int rssi)
	{
		this.rssi = rssi;
	}

	
	public void setSsid(String val)
	{
		ssid=val;
	}
	public String getSsid()
	{
		return ssid;
	}
	
	/**
	 * Shows signalStrength, not the raw rssi.
	 */
	public String toString()
	{
		return macAddress.toString()+"="+signalStrength;
	}
	
	public String forDisplay()
	{
		// Spaces become underscores so the line stays a list of space-separated key=value pairs; an
		// ssid never set shows as empty.
		String ssidFilled=(ssid==null) ? "" : ssid.replace(" ", "_");
		
		String result="mac="+macAddress.toString()+" rssi="+rssi+" levelpercent="+signalStrength+" ssid="+ssidFilled+" channel="+channel+" ";
		return result;
	}
	
	/**
	 * Access point Signal Strength (level)
	 */
	public int getSignalStrength()
	{
		return signalStrength;
	} 
	public void setSignalStrength(int value)
	{
		this.signalStrength=value;
	} 
	
	/**
	 * Channel ID
	 */
	public int getChannel()
	{
		return channel;
	} 
	public void setChannel(int val)
	{
		this.channel=val;
	}  

	/**
	 * Info for AP is from webservice
	 */
	public boolean getWeb()
	{
		return web;
	} 
	public void setWeb(boolean val)
	{
		this.web=val;
	}
	
	/**
	 * AP uses hidden ssid!
	 */
	public boolean getHidden()
	{
		return hidden;
	} 
	public void setHidden(boolean val)
	{
		this.hidden=val;
	}
	
	/**
	 * AP communication mode: either infrastructure or AD_HOC
	 */
	public int getApMode()
	{
		return apMode;
	} 
	public void setApMode(int val)
	{
		this.apMode=val;
	}
	
	/**
	 * if true AP info is not used by the locator system
	 */
	public boolean getIgnore()
	{
		return ignore;
	} 
	public void setIgnore(boolean val)
	{
		this.ignore=val;
	}
	
	/**
	 * hash of the ssid, used where the ssid itself is not transferred
	 */
	public int getSsidHash()
	{
		return ssidHash;
	} 
	public void setSsidHash(int val)
	{
		this.ssidHash=val;
	}
	
	/**
	 * AccessPoint MAC address
	 */
	public MacAddress getMacAddress()
	{
		return macAddress;
	} 
	public void setMacAddress(MacAddress val)
	{
		this.macAddress=val;
	}
	
	
	


	// Members
	private MacAddress macAddress=MacAddress.getEmpty();
	/**
	 * Neither rssi nor ssid is serialized, so both are lost after a serialize/deserialize round
	 * trip.
	 */
	private int rssi; //!< RSSI before calculation of signal strength from values...
	private int signalStrength; //!< Signal strength
	private String ssid;  //!< Identifier  does not always is filled
	private int ssidHash=0; //!< Identifier as Hash (if real SSID can not being tranfered)
	private int channel=-1; //!< channel, -1 if unknown
	private boolean web=false; //!< AP info is from webservice
	private boolean hidden=false; //!< The AP uses hidden SSID
	private int apMode; //!< AP mode
	private boolean ignore; //!< if true this AP is not used by the locator system
	
	@Override
	public short getSerializeVersion()
	{
		return THIS_SERIALIZE_VERSION;
	}

	@Override
	public boolean serialize(Serializer ser)
	{
		boolean bOk=true;

		bOk&=ser.writeObjectHashID(OBJ_HASH_ID);
		bOk&=ser.writeVersion(THIS_SERIALIZE_VERSION);

		bOk&=macAddress.serialize(ser);
		// Narrowed to short, so values outside -32768..32767 wrap. deserialize reads it back as a
		// short.
		bOk&=ser.writeShort((short)signalStrength);
		bOk&=ser.writeInt(channel);
		bOk&=ser.writeBoolean(web);
		bOk&=ser.writeBoolean(hidden);
		bOk&=ser.writeInt(apMode);
		bOk&=ser.writeInt(ssidHash);
		bOk&=ser.writeBoolean(ignore);

		return bOk;
	}
	
	
	/**
	 * The "rssi" attribute is filled from signalStrength, and levelPercent is converted from that
	 * same value.
	 */
	public String createXML()
	{
		StringBuilder sb=new StringBuilder();
		sb.append("<ap ");
		
		
		sb.append(XmlHelper.createXMLProperty("ssid", this.ssid));
		sb.append(" ");
		sb.append(XmlHelper.createXMLProperty("mac", this.macAddress.toString()));
		sb.append(" ");
		sb.append(XmlHelper.createXMLProperty("rssi", ""+this.signalStrength));
		sb.append(" ");
		sb.append(XmlHelper.createXMLProperty("levelPercent", ""+MathLocator.transformWifiSignalStrengthToPercentage(this.signalStrength)));
		sb.append("/>");
		
		return sb.toString();
	}
	
	
	@Override
	public boolean deserialize(Deserializer des)
	{

		try
		{
			boolean bOk=true;
			// On a hash mismatch nothing after the hash is read and the fields keep their old
			// values.
			bOk&=des.readAndTestObjectHashID(OBJ_HASH_ID);
			if(!bOk)
			{
				return false;
			}

			// version is read but not checked
			des.readVersion();

			// Reads into the existing MacAddress object instead of replacing it, and its result is
			// not checked.
			macAddress.deserialize(des);
			signalStrength=des.readShort();
			channel=des.readInt();
			web=des.readBoolean();
			hidden=des.readBoolean();
			apMode=des.readInt();
			ssidHash=des.readInt();
			ignore=des.readBoolean();
			

			return true;
		}
		catch (IOException e)
		{
			return false;
		}


	}

	

	
}
