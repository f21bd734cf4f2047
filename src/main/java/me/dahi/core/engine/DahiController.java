/*
 * Turns JSON replies for a voice dialogue into actions. A reply's result node is stored in
 * DahiNode.realNode, and the text of its first message is scanned for {param} placeholders, which
 * must be asked of the user, and [name] placeholders, which are looked up among the phone's
 * contacts. Once no placeholder is left, the node is spoken and handed to the current controller
 * as an operation. Answers come back through analysesAskUserResponse, which puts the selected
 * value into the stored node and runs analysesResponse again, so each round fills one placeholder.
 * All dialogue state lives in static fields of DahiNode and StaticVariables, so each step depends
 * on what the previous step left there.
 */
package me.dahi.core.engine;

import android.util.Log;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dahi.core.AppStaticVariables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DahiController {
	protected void responseHelper(JSONObject response, JSONObject coming)
	{	
		try
    	{
			String where="getCategory";
			switch ("/"+where)
			{
				case "/getCategory":
						Voice.next_voice=null;
						JSONObject category_result=response.getJSONObject("result");
	    				StaticVariables.CurrentController.setParamViews(category_result,false);
	    				analysesResponse(category_result);
	    				break;
				case "/getDetail":
						JSONObject detail_result=response.getJSONObject("result");
	    				DahiController.this.analysesAskUserResponse(detail_result);
	    				break;
				case "/callCommon":
						JSONObject common_result=response.getJSONObject("result");
	    			    StaticVariables.CurrentController.setParamViews(common_result,false);
	    			    analysesResponse(common_result);
	    				break;
				case "/callBeginning":
						JSONArray array_result=response.getJSONArray("result");
	    				StaticVariables.CurrentController.setParamViews(array_result,true);
						// An array result starts no analysis; background listening resumes
						// instead, but only when a background recognizer exists and use_background
						// is on.
						if(StaticVariables.recognitionSphinx!=null && StaticVariables.use_background) StaticVariables.recognitionSphinx.listen();
						break;
			}
    	} catch (JSONException e) {
    		// A malformed reply clears the views with null and resumes background listening
    		// instead of throwing.
    		StaticVariables.CurrentController.setParamViews( null,false);
    		if(StaticVariables.recognitionSphinx!=null && StaticVariables.use_background) StaticVariables.recognitionSphinx.listen();
		}
	}
	
	/**
	 * Handles the user's answer to a parameter question; param carries the parameter's name, type
	 * and values. On success the ask count and wanted parameter are cleared. On failure the
	 * question is repeated, and askUser raises the count: 1 after the first ask, 2 after the
	 * repeat, so a second failed answer cancels the operation.
	 */
	protected void analysesAskUserResponse(JSONObject param) throws JSONException
    {
    	String name = param.getString("name");
    	String SubKey,selectedValue;
		String NodeString="";
		if (DahiNode.realNode!=null) NodeString = DahiNode.realNode.toString();
    	if(NodeString.contains(name+"."))
		{
			// Example: node text containing {phone.mobile} with name phone gives SubKey mobile;
			// the text after the first phone. is cut at the next closing brace.
			SubKey = NodeString.split(name + Pattern.quote("."))[1];
			SubKey=SubKey.split(Pattern.quote("}"))[0];
			selectedValue=getSelected(param,SubKey);
			// The dotted name is used only when a value was found, so the replace below targets
			// the exact placeholder, such as {phone.mobile}.
			if(selectedValue!=null) name=name +"."+SubKey;
		}else
		{
			selectedValue = getSelected(param,null);
		}

        if(selectedValue!=null)
        {
			DahiNode.wantedParamAskCount=0;
			DahiNode.wantedParam=null;
			DahiNode.paramName=null;
			if(DahiNode.realNode!=null)
			{
			   // The node returned by the replace becomes the stored node and is analysed again to
			   // find the next placeholder.
			   DahiNode.realNode=StaticFunctions.replace(DahiNode.realNode,"{"+name+"}",selectedValue);
			   StaticVariables.CurrentController.updateParamView(param);

			   analysesResponse(DahiNode.realNode);
			}
		}
        else{
			if(DahiNode.wantedParamAskCount<2)
			{
			   StaticVariables.CurrentController.updateParamView(null);
			   if(DahiNode.realNode!=null)askUser(DahiNode.realNode, name);
			}else
			{
				DahiNode.reset();
				Log.d("cancel","analysesAskUserResponse");
				String cancelText;
				try {
					 // A cancelSentence in the reply overrides the default cancel text.
					 cancelText=param.getString("cancelSentence");
				}catch(Exception e)
				{
					cancelText=StaticVariables.cancelSentence;
				}
				StaticVariables.CurrentController.cancelOperation(cancelText);
			}
		}
    }

	/**
	 * For type array, the last item marked selected wins; for other types, the first item is used
	 * when it has text. When sub_key is given and present in the item, that field is read instead
	 * of text. An empty value becomes null, so callers treat it as no answer.
	 */
	private String getSelected(JSONObject param,String sub_key) throws JSONException
	{
		String selectedValue=null;
		JSONObject item;
		String type = param.getString("type");
		if (param.has("values")) {
			JSONArray values = param.getJSONArray("values");
			if (type.equals("array")) {
				for (int i = 0; i < values.length(); i++) {
					item = values.getJSONObject(i);
					if (item.has("selected")) {
						// A selected item that has neither sub_key nor text throws JSONException.
						if (sub_key != null && item.has(sub_key)) selectedValue = item.getString(sub_key);
						else selectedValue = item.getString("text");

					}
				}
			} else {
				if (values.length() > 0) {
					if (values.getJSONObject(0).has("text")) {
						if(sub_key!=null && values.getJSONObject(0).has(sub_key))selectedValue=values.getJSONObject(0).getString(sub_key);
						else selectedValue=values.getJSONObject(0).getString("text");
					}

				}
			}
		}
		if(selectedValue!=null && selectedValue.isEmpty())selectedValue=null;
		return selectedValue;
	}

    /**
     * Stores details as the current node and examines only the first message's text, which decides
     * whether to ask a question, resolve a contact or run the operation.
     */
    protected void analysesResponse(JSONObject details) throws JSONException
    {

    	if(details!=null)
    	{


			DahiNode.realNode=details;
				JSONArray message;
				String actionAlertText="",unknownParamsString="";
				message = details.getJSONArray("messages");

			try{
				actionAlertText = message.getJSONObject(0).getString("text");
			}
			catch (JSONException e)
			{
				// A missing text leaves the string empty, so neither pattern matches and the node
				// goes straight to toOperation.
				Log.d("analysesResponse","no value for action alert text");
			}
				unknownParamsString = actionAlertText;
				// A bracketed run of letters, including the Turkish letters listed, marks a
				// contact placeholder; while one is present, the {param} questions wait and the
				// contact is resolved first.
				Pattern p = Pattern.compile(Pattern.quote("[")+"[A-Za-zŞşİıĞğÜüÇçÖö]+"+Pattern.quote("]"));
				Matcher m = p.matcher(unknownParamsString);
				boolean isContactExist=true;
				while (m.find()) {
					isContactExist=false;
				}
				if(isContactExist) {
					p = Pattern.compile(Pattern.quote("{") + "(.*?)" + Pattern.quote("}"));
					m = p.matcher(unknownParamsString);

					if (m.find()) {
						String paramName = m.group(1);

						if (paramName.contains(".")) {
							// Only the part before the first dot is the params key; {phone.mobile}
							// asks for phone, and mobile is picked out later in
							// analysesAskUserResponse.
							paramName = paramName.split(Pattern.quote("."))[0];
						}

						askUser(details, paramName);
						return;
					}
				}
			p = Pattern.compile(Pattern.quote("[")+"(.*?)"+Pattern.quote("]"));
			m = p.matcher(unknownParamsString);
			if (m.find()) {
				String paramName = m.group(1);
			Phone phone=new Phone(AppStaticVariables.context);
				String contact = null;
				Set<String> contacts = phone.getNumberList(paramName);
				// A number list with exactly one entry settles the contact; otherwise first names
				// are searched.
				if (contact == null && contacts.size() == 1) {
					contact = contacts.iterator().next();
				}
				if (contact == null) {
					contacts = phone.findFirstNameWithList(paramName);
					if (1== contacts.size()) {
						contact = (String) contacts.toArray()[0];
					}
					else if(1< contacts.size())
					{
						// Several first-name matches make the user choose, through action 7 with
						// the spoken name kept in firstName.
						StaticVariables.firstName=paramName;
						askUser(details, "contacts",7,"");
						return;
					}
				}
				if (contact == null) {
					// No match at all asks the user through action 6, with the spoken name kept in
					// nickName.
					StaticVariables.nickName=paramName;
					askUser(details, "contacts",6,"nickName");
				} else {
					// The resolved contact replaces [name] in the node before the operation runs.
					toOperation(StaticFunctions.replace(details, "[" + paramName + "]", contact));
				}
			} else {
				toOperation(details);
			}
    	}
    }

	/**
	 * The operation's inputs come from the last message of type custom. The first message is
	 * spoken, and its type decides timing. For confirm (whichAction 3) and waitMessage
	 * (whichAction 4), applyOperation is not called here. For other types it runs after speak is
	 * called, unless whichAction still holds 3 or 4. With no messages, it runs at once without
	 * speech.
	 */
	private void toOperation(JSONObject details) throws JSONException
	{

		Log.d("dahi","in toOperation");
		JSONArray action_array;
		JSONObject actionAlert;
		String actionAlertText;

		String actionAlertType="";
		action_array = details.getJSONArray("messages");
		// The operation is the node's own custom message, with the contact's number put in.
		for (int i = 0; i < action_array.length(); i++) {
			if (action_array.getJSONObject(i).optString("type").equals("custom"))
				DahiNode.actionOperationInputs = action_array.getJSONObject(i).getJSONObject("text").getJSONArray("inputs");
		}
		if (action_array.length() > 0) {
			actionAlert=action_array.getJSONObject(0);
			actionAlertText = actionAlert.getString("text");
			if (actionAlert.has("type")) actionAlertType = actionAlert.getString("type");
			if(actionAlertText==null) StaticVariables.CurrentController.applyOperation(DahiNode.actionOperationMethod,DahiNode.actionOperationInputs);
			if (actionAlertType.equals("confirm")) DahiNode.whichAction=3;
			else if(actionAlertType.contentEquals("waitMessage")) DahiNode.whichAction=4;
			Voice voice=new Voice(null);
			if (actionAlert.has("lang")) voice.speak(actionAlertText, false,actionAlert.getString("lang"),true);
			else voice.speak(actionAlertText, false, true);

			if(actionAlertText!=null && DahiNode.whichAction!=4 && DahiNode.whichAction!=3)
			{
				StaticVariables.CurrentController.applyOperation(DahiNode.actionOperationMethod,DahiNode.actionOperationInputs);
			}

		} else {
			StaticVariables.CurrentController.applyOperation(DahiNode.actionOperationMethod,DahiNode.actionOperationInputs);
		}
	}

	private void askUser(JSONObject details, String paramName) throws JSONException
	{
		// A plain question is whichAction 2, with the params entry's own question text.
		askUser(  details,  paramName,  2,null);
	}
	/**
	 * Counts the ask and records the params entry, tagged with its own name, as the wanted
	 * parameter. Actions 7 and 6 pass firstName or nickName to subAction; other actions speak the
	 * text. voiceTextWhere, when not null, replaces the question text. A missing params entry
	 * throws JSONException.
	 */
	private void askUser(JSONObject details, String paramName,int whichAction,String voiceTextWhere) throws JSONException
		{
			DahiNode.wantedParamAskCount++;
			JSONObject paramsNode = details.getJSONObject("params");
			JSONObject paramNode = paramsNode.getJSONObject(paramName);
			paramNode.put("name", paramName);
			DahiNode.wantedParamNode = paramNode;
			DahiNode.whichAction = whichAction;
			DahiNode.paramName = paramName;
			String typingAndAnonsText;
			if(voiceTextWhere==null) typingAndAnonsText = paramNode.getString("question");
			else  typingAndAnonsText=voiceTextWhere;

			if (typingAndAnonsText != null) {
				if(whichAction==7) StaticVariables.CurrentController.subAction(paramName,StaticVariables.firstName,true);
				else if(whichAction==6) StaticVariables.CurrentController.subAction(paramName,StaticVariables.nickName,false);
				else {
					Voice voice = new Voice(null);
					voice.speak(typingAndAnonsText, false, true);
				}
			}
		}



}
