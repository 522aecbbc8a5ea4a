/*
 * Holds one push notification record as four strings and lets Android pass it between components
 * inside a Parcel. writeToParcel writes seqNo, message, ext and sendDate in that order, and the
 * Parcel constructor, reached through CREATOR, reads them back in the same order, so the two must
 * always change together.
 */
package kr.go.jalbenia.weatherapp.push.db;

import android.os.Parcel;
import android.os.Parcelable;

public class PushInfo implements Parcelable {
	private static final String TAG = PushInfo.class.getSimpleName();
	
	private String seqNo;
	private String message;
	private String ext;
	private String sendDate;
	
	public PushInfo() {};
	
    /**
     * Called only through CREATOR; a field written as null comes back as null, since readString
     * returns null for a null string.
     */
    public PushInfo(Parcel in) {
    	setSeqNo(in.readString());
    	setMessage(in.readString());
    	setExt(in.readString());
    	setSendDate(in.readString());
    }
    
    public PushInfo(String seqNo, String message, String ext, String sendDate) {
    	this.seqNo = seqNo;
    	this.message = message;
    	this.ext = ext;
    	this.sendDate = sendDate;
    };

    @Override
    public int describeContents() {
        // No field is a file descriptor, so no special content flag is reported.
        return 0;
    }

	public String getExt() {
		return ext;
	}

	public String getMessage() {
		return message;
	}

	public String getSendDate() {
		return sendDate;
	}
	
	public String getSeqNo() {
		return seqNo;
	}
	
	public void setExt(String ext) {
		this.ext = ext;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}
	
	public void setSeqNo(String seqNo) {
		this.seqNo = seqNo;
	}
	
	@Override
	public String toString() {
		// Gives Object's default class name and hash code, not the field values.
		return super.toString();
	}
	
    /* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(getSeqNo());
    	dest.writeString(getMessage());
    	dest.writeString(getExt());
    	dest.writeString(getSendDate());
    }

    /**
     * Android looks up this static field by name to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<PushInfo> CREATOR = new Parcelable.Creator<PushInfo>() {
        public PushInfo createFromParcel(Parcel in) {
            return new PushInfo(in);
        }

        public PushInfo[] newArray(int size) {
            return new PushInfo[size];
        }
    };

}
