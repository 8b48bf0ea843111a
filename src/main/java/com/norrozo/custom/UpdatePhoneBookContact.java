/*
 * Applies one kind of change to a contact already in the phone book, chosen by the code given to
 * the constructor. CONTACT_UPDATE_ACCOUNTS moves its raw contacts into the accounts listed in its
 * "Account" group. CONTACT_UPDATE_USAGES writes its usage count and last-contacted time.
 * updateContact clears the batch, lets the chosen helper fill it, applies it, then refreshes the
 * contact in ApplicationData. Failures are logged and not rethrown, so callers such as
 * AddPhoneBookContact get no signal.
 */
package com.norrozo.custom;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.Field;
import com.norrozo.data.Group;

import java.util.ArrayList;
import java.util.Date;

public class UpdatePhoneBookContact 
{

	private Context context;
	/**
	 * Compared against the AppConstant update codes; any other value builds an empty batch.
	 */
	private int updateCase;
	private Contact contact;
	private ArrayList<Group> groupList;
	private ArrayList<ContentProviderOperation> ops;
	private ApplicationData appData = ApplicationData.getSharedInstance();
	/**
	 * The selection and its arguments are set by whichever helper runs, just before that helper
	 * builds its operations.
	 */
	private String selection;
	private String[] selectionArgs;
	public UpdatePhoneBookContact(Context applicationContext,Contact contact,int update)
	{
		context=applicationContext;
		this.contact=contact;
		updateCase=update;
		groupList=contact.getGroupList();
		ops=new ArrayList<ContentProviderOperation>();
	}
	public void updateContact()
	{
		ops.clear();
		switch (updateCase) 
		{
			case AppConstant.CONTACT_UPDATE_ACCOUNTS:
				updateContactAccounts();
				break;
		
			case AppConstant.CONTACT_UPDATE_USAGES:
				updateContactUsages();
				break;
				
			default:
				break;
		}
		try
		{
			// Runs even when the batch is empty, for example with an unknown code or an unparsed
			// date.
			ContentProviderResult[]	results =	context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			AppDebugLog.println("UpdatePhoneBook results size : "+results.length+" : "+contact.getName());
			// Reached only when applyBatch did not throw.
			appData.updateContact(contact);
		}catch(Exception e)
	    {
	    	e.printStackTrace();
	      AppDebugLog.println("Exception in UpdatePhoneBookContact : "+e.getLocalizedMessage());
	    }
	}
	private void updateContactUsages()
	{		
		selection = ContactsContract.Contacts._ID +"=?";
		selectionArgs = new String[]
		{
			contact.getContactRowId()	
		};
		AppDebugLog.println("selection In updateContactUsages : "+selection+" : "+selectionArgs[0]);
		int noOfTimesUsed=contact.getNoOfTimesUsed();
		String dateTimeStr=contact.getLastUsedDateTimeStr();
		// The string is parsed with AppConstant.dateTimeFormat. A null result adds no operation,
		// so the use count is not written either.
		Date lastContactedDate=appData.getDateFromdateString(AppConstant.dateTimeFormat,dateTimeStr);
		
		if(lastContactedDate!=null)
		{
			ops.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
					.withSelection(selection, selectionArgs)
					.withValue(ContactsContract.Contacts.TIMES_CONTACTED, noOfTimesUsed)						
					.withValue(ContactsContract.Contacts.LAST_TIME_CONTACTED, lastContactedDate.getTime())						
					.build());					
		}	
	}
	private void updateContactAccounts()
	{
		// Matches every raw contact whose CONTACT_ID equals the stored row id.
		selection = RawContacts.CONTACT_ID+"=?";
		selectionArgs = new String[] 
		{
			contact.getContactRowId()	
		};
		AppDebugLog.println("selection In updateContactAccounts : "+selection+" : "+selectionArgs[0]);
		for(Group group:groupList)
		{
			String groupName=group.getGroupName();
			String groupType=group.getGroupType();			
			// Needs both the name and the type to be "Account", which is a stricter test than the
			// one AddPhoneBookContact uses to skip such groups.
			if(groupName.equalsIgnoreCase("Account") &&  groupType.equalsIgnoreCase("Account"))
			{
				ArrayList<Field> fields=group.getFields();
				for (Field field : fields)
				{
					// In this group, the field label carries the account type and the field value
					// carries the account name.
					String accountType=field.getFieldLabel();
					String accountName=field.getFieldValue();
					AppDebugLog.println("New Account Comes : "+accountType+" : "+accountName+" : "+field.getFieldType());
					// Each field adds an update with the same selection. With several fields they
					// apply in order, so the last field's account ends up on all matched rows.
					ops.add(ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI)
							.withSelection(selection, selectionArgs)
							.withValue(RawContacts.ACCOUNT_TYPE, accountType)
							.withValue(RawContacts.ACCOUNT_NAME, accountName)
							.build());					
				}
			}
		}			
	}
}
