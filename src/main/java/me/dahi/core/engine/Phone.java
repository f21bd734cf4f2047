/*
 * Places phone calls and looks up contacts. All lookups share one name-to-number TreeMap in
 * AppStaticVariables.contactsTreeMap: each builds it through getContactList on first use, then
 * scans it in sorted name order. getContactList lowercases display names, keeps only names made of
 * the listed letters, digits and spaces, and caches the result even when it is empty. call checks
 * for a SIM before dialing.
 */
package me.dahi.core.engine;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import me.dahi.core.AppStaticVariables;

/**
 * Phone calls and contact lookups.<br>
 * Calling needs the permission:<br>
 *  -> "android.permission.CALL_PHONE"
 * 
 * **/
public class Phone
{
	/**
	 * Used both to start the call activity and to reach the content resolver.
	 */
	private Context activity;
	public Phone(Context activity)
    {
    	this.activity = activity;
    }
	
	
	
	/**
	 * 
	 * @param no
	 * @return true is call else not
	 */
	public boolean call(String no)
    {
		// Without a SIM, no intent is sent and false is returned.
		if(!Phone.checkSIM(this.activity))return false;
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + no));
        try
        { 
        	this.activity.startActivity(callIntent); 
        } 
        catch (Exception e)
        {
            // On failure the intent is retried with FLAG_ACTIVITY_NEW_TASK, which a non-activity
            // Context needs; an exception from this retry propagates.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(callIntent);
        }
        return true;
    }
	
	
	
    public static boolean checkSIM(Context context)
    {
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	// Any state other than SIM_STATE_ABSENT, such as locked or unknown, counts as present.
    	return (tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT);
    }
	
	
	/**
	 * An example of add your contact to your contact list
	 * @param name
	 * @param no
	 */
	public void addContact(String name,String no)
	{  
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation
		    .newInsert(ContactsContract.RawContacts.CONTENT_URI)
		    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
		    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, name)
		    .withValue(ContactsContract.Data.DATA1, no)
		    .build());
	}
	/**
	 * @param contactName
	 * @return number that is asked
	 */
	public String getNumber(String contactName)
	{
		if(AppStaticVariables.contactsTreeMap==null)
			AppStaticVariables.contactsTreeMap=getContactList();
		// Exact match ignoring case; since keys are stored lowercased, "Ali Veli" finds key "ali
		// veli", and the first hit in sorted order wins.
		for (Map.Entry<String, String> entry : AppStaticVariables.contactsTreeMap.entrySet())
		{
			String name = entry.getKey();
			String number=entry.getValue();
			if(name!=null &&name.matches("[A-Za-zğüşıöçĞÜŞİÖÇ0-9 ]*"))
				if(contactName.equalsIgnoreCase(name)) return number; 
		}
		return null;
	}
	
	public Set<String> getNumberList(String contactName)
	{
		Set<String> nameList=new HashSet<String>();
		if(AppStaticVariables.contactsTreeMap==null)
			AppStaticVariables.contactsTreeMap=getContactList();
		for (Map.Entry<String, String> entry : AppStaticVariables.contactsTreeMap.entrySet())
		{
			String name = entry.getKey();
			String number=entry.getValue();
			if(name!=null && name.matches("[A-Za-zğüşıöçĞÜŞİÖÇ0-9 ]*"))
			{
				// Case-sensitive prefix match against lowercase keys, so "ali" collects the
				// numbers of "ali", "ali veli" and "alican", while "Ali" finds none.
				if(name.startsWith(contactName)) { nameList.add(number); }
			}
		}
		return nameList;
	}
	/**
	 * Takes the first word of every contact name and compares it, ignoring case, with the parameter.
	 * @param maybeFirstName
	 * @return Are there a contact that matches with this?
	 */
	public boolean findFirstName(String maybeFirstName)
	{
		if(AppStaticVariables.contactsTreeMap==null)
			AppStaticVariables.contactsTreeMap=getContactList();
		for (Map.Entry<String, String> entry : AppStaticVariables.contactsTreeMap.entrySet())
		{
			String name = entry.getKey();
			if(name.split(" ").length>0 && name.split(" ")[0].equalsIgnoreCase(maybeFirstName))
				return true;
		}
		return false;
	}
	
	public Set<String> findFirstNameWithList(String maybeFirstName)
	{
		Set<String> nameList=new HashSet<String>();
		if(AppStaticVariables.contactsTreeMap==null)
			AppStaticVariables.contactsTreeMap=getContactList();
		for (Map.Entry<String, String> entry : AppStaticVariables.contactsTreeMap.entrySet())
		{
			String name = entry.getKey();
			// Same first-word test as findFirstName, but collects the number of every matching
			// contact.
			if(name.split(" ").length>0 && name.split(" ")[0].equalsIgnoreCase(maybeFirstName))
				nameList.add(entry.getValue());
		}
		return nameList;
	}
	/**
	 * Make contact list as a treemap and save in a AppStaticVariables list "contactsTreeMap".
	 * Return the treemap of contacts.<br>
	 * @return
	 */
	public Map<String,String> getContactList()
	{
		// A HashMap collects the rows, so a repeated display name keeps only the last number read.
		Map<String,String>map= new HashMap<String, String>();
		Log.d("Phone", "getContactList: "+AppStaticVariables.activity.doesUserHavePermission(Manifest.permission.READ_CONTACTS));
		// Without READ_CONTACTS nothing is queried and an empty map is cached, so lookups don't
		// retry until this method runs again.
		if(AppStaticVariables.activity.doesUserHavePermission(Manifest.permission.READ_CONTACTS)) {
			Cursor phones = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
			while (phones.moveToNext()) {
				String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).toLowerCase();
				String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				Log.d("Phone", "name: " + name + " || number :" + phoneNumber);
				if (name != null && name.matches("[A-Za-zğüşıöçĞÜŞİÖÇ0-9 ]*")) map.put(name, phoneNumber);
			}
			phones.close();
		}
		// Copying into a TreeMap sorts by name, which fixes the order the lookups scan in.
		AppStaticVariables.contactsTreeMap=new TreeMap<String,String>(map);
		return AppStaticVariables.contactsTreeMap;
	}
	public String getName(String number)
	{
		// Spaces are stripped from both sides, and either number containing the other counts as a
		// match: "+90 555 1234" matches stored "555 1234". An empty number never matches, and the
		// first name in sorted order wins.
		number=number.replace(" ", "");
		String name;
		if(AppStaticVariables.contactsTreeMap==null)
			AppStaticVariables.contactsTreeMap=getContactList();
		for (Map.Entry<String, String> entry : AppStaticVariables.contactsTreeMap.entrySet())
		{
			name = entry.getKey();
			String temp=entry.getValue().replace(" ", "");
			if(!number.isEmpty() && (number.contains(temp)||temp.contains(number))) {
				Log.d("Phone", "getName: AHANDABULDUM "+name +", "+temp);
				return name;
			}
		}
		Log.d("Phone", "getName: BULAMADIM "+number);
		return null;
	}

}
