/*
 * Inserts a Contact into the Android contacts provider as one batch, then writes the new row id
 * back to the Contact and to ApplicationData. The raw-contact insert always goes first. Every data
 * row (name, nickname, note, organization, photo, group memberships and each group's fields)
 * points back to it by batch index, so the provider fills in the generated id. The target account
 * is the ApplicationData current target account, or the phone account when that is missing. If the
 * contact has usage data, an UpdatePhoneBookContact call writes it after the insert.
 */
package com.norrozo.custom;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.data.Field;
import com.norrozo.data.Group;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class AddPhoneBookContact {
	
	/**
	 * The batch is reused and is cleared at the start of each addContact, so one instance builds
	 * one batch at a time.
	 */
	private ArrayList<ContentProviderOperation> ops;
	private Contact contact;
	private Context context;
	private ApplicationData appData;
	private ArrayList<Group> groupList;
	/**
	 * Holds only the group being handled by the current loop pass in addContact.
	 */
	private Group group;
	/**
	 * Read once at construction; if it is null, addContact replaces it with the phone account, and
	 * later calls on the same instance keep that account.
	 */
	private ContactAccount account;
	
	public AddPhoneBookContact(Context applicationContext,Contact contact) 
	{
		context=applicationContext;
		this.contact=contact;
		groupList=contact.getGroupList();
		ops=new ArrayList<ContentProviderOperation>();
		appData=ApplicationData.getSharedInstance();
		account=appData.getCurTargetAccount();
	}
	/**
	 * Leaves contact and groupList null; addContact reads both, so setContact has to run before
	 * it.
	 */
	public AddPhoneBookContact(Context applicationContext) 
	{
		context=applicationContext;
		contact=null;
		groupList=null;
		ops=new ArrayList<ContentProviderOperation>();
		appData=ApplicationData.getSharedInstance();
		account=appData.getCurTargetAccount();
	}
	public int addContact()
	{
		int rawContactInsertIndex;		
		ops.clear();
		// The list was just cleared, so this is 0. Every back reference below therefore resolves
		// to the id produced by operation 0, the raw-contact insert.
		rawContactInsertIndex=ops.size();
						
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
		if(account==null)
			account=appData.getPhoneContactAccount();
		
		// When there is neither a target account nor a phone account, the raw contact is inserted
		// with no account columns.
		if(account!=null)
		{	
			String accountType=account.getAccountType();
			String accountName=account.getAccountName();	
			AppDebugLog.println("Target Account in AddPhoneBookContact : "+accountType+" : "+accountName);
			builder.withValue(RawContacts.ACCOUNT_TYPE, accountType).withValue(RawContacts.ACCOUNT_NAME, accountName);
		}			
		ops.add(builder.build());
		// Display name row
		if(contact.getName()!=null)
		{
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)				
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, contact.getName()).build());
		}
		if(contact.getNickName()!=null) 
		{
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
				.withValue(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, contact.getNickName()).build());
		}

		// Unlike the name and nickname, an empty note string is also skipped.
		if(contact.getNote()!=null && contact.getNote().length()>0) 
		{
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)					
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
				.withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Note.NOTE, contact.getNote()).build());
		}
		// The title is written alongside the company, whatever its value.
		if(contact.getOrganization()!=null ) 
		{
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)					
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
				.withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.getOrganization())
				.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contact.getTitle()).build());
		}
		// The image file path is tried first; if decoding it gives no bitmap, the in-memory
		// contact image is used.
		Bitmap thumb=BitmapFactory.decodeFile(contact.getImage());
		if(thumb==null)
		{
			thumb=contact.getContactImage();
		}
		if(thumb!=null)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();			
			// PNG is lossless, so the quality argument does not change the bytes stored in the
			// photo row.
			thumb.compress(CompressFormat.PNG, 100, stream);
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
				.withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,stream.toByteArray())
				.build());
		}

		// Group ids are stored as a ';'-separated list, -1 marks an invalid id
		String groupIdsStr=contact.getPhoneBookGroupId();
		// The whole list is skipped when it is exactly the EXTRA_PHONEBOOK_GROUP_ID value.
		// Otherwise, for example, "3;7" yields two membership rows with GROUP_ROW_ID 3 and 7.
		if(groupIdsStr!=null && groupIdsStr.length()>0 && !groupIdsStr.equalsIgnoreCase(Integer.toString(AppConstant.EXTRA_PHONEBOOK_GROUP_ID)))
		{
			ArrayList<String> groupIds=new ArrayList<String>(Arrays.asList(groupIdsStr.split(";")));
			Iterator<String> iter=groupIds.iterator();
			while (iter.hasNext())
			{
				String groupIdStr=iter.next();
				// A non-numeric entry throws NumberFormatException here, before the batch is
				// applied and outside the try block below.
				Integer groupId=Integer.parseInt(groupIdStr);
				if(groupId==AppConstant.EXTRA_PHONEBOOK_GROUP_ID)
					continue;
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)					
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
					.build());
			}
		}
		
		// Each group's type string becomes the MIME type of its data rows, so groups of any kind
		// go through this one loop.
		for(int i=0;i<groupList.size();i++)
		{
			group=groupList.get(i);
			String type=group.getGroupType();
			// A group is skipped when either its type or its name is "Account". Those account
			// entries are consumed by UpdatePhoneBookContact's account update instead.
			if(group.getGroupType().equalsIgnoreCase("Account") || group.getGroupName().equalsIgnoreCase("Account"))
			{
				continue;
			}
			AppDebugLog.println("New Group Comes : "+group.getGroupName()+" : "+group.getGroupType());
			ArrayList<Field> fields=group.getFields();
			if (fields.size()>0) 
			{			
				for (int j=0;j<fields.size();j++)
				{
					Field field=fields.get(j);
					AppDebugLog.println("New Field Comes : "+field.getFieldType()+" : "+field.getFieldLabel()+" : "+field.getFieldValue());
					ContentProviderOperation.Builder fieldBuilder;
					// Email's DATA, TYPE and LABEL constants are the shared value, type and label
					// columns, so they serve every kind. For IM rows the type column is fixed at
					// 3, and the field's numeric type becomes the protocol instead.
					if(type.equalsIgnoreCase(Im.CONTENT_ITEM_TYPE))
					{
						fieldBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
								.withValue(ContactsContract.Data.MIMETYPE, type)
								.withValue(ContactsContract.CommonDataKinds.Email.DATA, field.getFieldValue())
								.withValue(ContactsContract.CommonDataKinds.Email.TYPE, 3)
								.withValue(ContactsContract.CommonDataKinds.Email.LABEL, field.getFieldLabel())
								.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, Integer.valueOf(field.getFieldType()));
					}else
					{
						// Field types must be numeric strings, because Integer.valueOf throws
						// otherwise.
						fieldBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)					
							.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
							.withValue(ContactsContract.Data.MIMETYPE, type)
							.withValue(ContactsContract.CommonDataKinds.Email.DATA, field.getFieldValue())
							.withValue(ContactsContract.CommonDataKinds.Email.TYPE, Integer.valueOf(field.getFieldType()))
							.withValue(ContactsContract.CommonDataKinds.Email.LABEL, field.getFieldLabel());					
					}
					ops.add(fieldBuilder.build());
				}
			}				
		}

		ContentProviderResult[] results = null;
		// Stays 0 if applyBatch throws, so a return of 0 means nothing was inserted. Otherwise it
		// is the count of results, one per operation.
		int totalRec=0;
		try
	    {
	      results =context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	      AppDebugLog.println("AddToPhoneBook results size : "+results.length+" : "+contact.getName());
	      totalRec=results.length;
	      if(results.length>0)
	      {
	    	  // results[0] belongs to the raw-contact insert, and its URI ends with the new raw
	    	  // contact id.
	    	  String insertedRowId=Long.toString(ContentUris.parseId(results[0].uri));
	    	  AppDebugLog.println("New Added PhoneBook Contact : "+insertedRowId+" : "+ results[0].uri.getLastPathSegment()+" : "+results[0].uri);
	    	  contact.setContactRowId(insertedRowId);
	    	  // The same id serves as both the row id and the lookup key.
	    	  contact.setLookupKey(insertedRowId);	    	  
	    	  appData.setIdOfContact(contact);
	    	  // The usage update runs when the contact was used at least once or has a last-used
	    	  // string.
	    	  if(contact.getNoOfTimesUsed()>0 || contact.getLastUsedDateTimeStr().length()>0)
	    	  {
	    		  UpdatePhoneBookContact updateContact=new UpdatePhoneBookContact(context,contact,AppConstant.CONTACT_UPDATE_USAGES);
	    		  updateContact.updateContact();
	    	  }
	      }
	    }catch(Exception e)
	    {
	    	e.printStackTrace();
	      AppDebugLog.println("Exception in  Add PhoneBook Contact : "+e.getLocalizedMessage());
	    }
		return totalRec;
	}
	/**
	 * Replaces the contact and refreshes its group list; the account chosen at construction is
	 * kept.
	 */
	public void setContact(Contact contact)
	{
		this.contact=contact;
		groupList=contact.getGroupList();
	}
}
