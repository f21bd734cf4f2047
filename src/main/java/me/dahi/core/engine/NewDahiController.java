/*
 * Turns one server response into app state, speech and actions. responseHelper reads the result
 * object and stores it, along with flow and finish data, in the static fields of DahiNode. While
 * the flow is still running, it speaks the first question and shows the parameters. Once the flow
 * is finished, it walks all messages to pick the reply text and the custom operation to run.
 * setParams shares the newIntent flag with responseHelper: a new flow id rebuilds the parameter
 * views from scratch, while a repeated one only updates each view in place, so responseHelper must
 * set the flag before setParams reads it.
 */
package me.dahi.core.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.dahi.core.AppStaticVariables;
import me.dahi.core.permissions.PermissionHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewDahiController {

    /**
     * True when the current response starts a different flow than the previous one; responseHelper
     * sets it on every call and setParams reads it to choose between rebuilding and updating the
     * parameter views.
     */
    boolean newIntent;

    public NewDahiController() {
        newIntent = true;
    }


    /**
     * Expects result to contain messages, tag and detail; a missing key, or an unfinished response
     * with an empty messages array, throws JSONException before anything is shown or spoken.
     */
    public void responseHelper(JSONObject response) throws JSONException {
        DahiNode.isFinish = false;
        newIntent = true;

        JSONObject result = response.getJSONObject("result");
        DahiNode.realNode = result;

        JSONArray messages = result.getJSONArray("messages");
        // newIntent stays true when current_flow_id is absent; when it is present and equals the
        // stored id the response continues the same flow, otherwise the new id is stored for the
        // next call.
        if (result.has("current_flow_id")) {
            if (DahiNode.current_flow_id != null && result.getString("current_flow_id").equals(DahiNode.current_flow_id)) {
                newIntent = false;
            } else {
                DahiNode.current_flow_id = result.getString("current_flow_id");
            }
        }

        JSONArray tagsArray = result.getJSONArray("tag");
        // Only the last tag decides: tag ["ask","finish"] ends the flow and ["finish","ask"] does
        // not; an empty tag array throws from getString(-1).
        if (tagsArray.getString(tagsArray.length() - 1).contentEquals("finish")) {
            DahiNode.isFinish = true;
        }


        Voice voice = new Voice(null);
        String messageText = null;
        boolean existOperation = false;
        if (!DahiNode.isFinish) {
            // whichAction codes set in this method: 2 while asking, 5 for a finished flow, changed
            // to 4 for a waitMessage operation or 3 for a confirm one.
            DahiNode.whichAction = 2;
            setParams(result);
            JSONObject message = messages.getJSONObject(0);
            messageText = message.getString("question");
            voice.speak(messageText, false, true);
        } else {
            boolean showParams = true;
            DahiNode.whichAction = 5;
            // Copies the top-level messages into detail, so setParams and analysesResponse both
            // see them under detail.messages.
            result.getJSONObject("detail").put("messages", messages);
            // With several messages, the last text message sets messageText and the last custom
            // message sets the stored operation fields.
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                String type = message.getString("type");
                if (type.equals("text")) {
                    messageText = message.getString("text");
                } else if (type.equals("custom")) {
                    existOperation = true;
                    JSONObject actionObject = message.getJSONObject("text");
                    String actionOperationMethod = actionObject.getString("method");
                    JSONArray actionOperationInputs = actionObject.getJSONArray("inputs");
                    String operationType = "message";
                    if (actionObject.has("operation_type")) {
                        operationType = actionObject.getString("operation_type");
                    }
                    if (actionObject.has("show_params")) {
                        showParams = actionObject.getBoolean("show_params");
                    }
                    if (operationType.equals("waitMessage")) {
                        DahiNode.whichAction = 4;
                    } else if (operationType.equals("confirm")) {
                        DahiNode.whichAction = 3;
                    }
                    // ask_permission requests the permission named by the first input right away
                    // and forces showParams off, overriding any show_params value read just above.
                    if (actionOperationMethod.contentEquals("ask_permission")) {
                        showParams = false;
                        PermissionHelper.ask(actionOperationInputs.getString(0));
                    }
                    List<String> actionOperationTexts;
                    // button_text is optional; without it actionOperationTexts is stored as null,
                    // not as an empty list.
                    if (message.getJSONObject("text").has("button_text")) {
                        actionOperationTexts = new ArrayList<>();
                        JSONArray texts = message.getJSONObject("text").getJSONArray("button_text");
                        for (int j = 0; j < texts.length(); j++) {
                            actionOperationTexts.add(texts.getString(j));
                        }
                    } else {
                        actionOperationTexts = null;
                    }

                    DahiNode.actionOperationMethod = actionOperationMethod;
                    DahiNode.actionOperationInputs = actionOperationInputs;
                    DahiNode.actionOperationTexts = actionOperationTexts;
                }
            }
            if (showParams) {
                setParams(result);
            }
            // A [Name] in the text: the contact is resolved first, then the operation runs.
            if (messageText != null && messageText.contains("[")) {
                // Returns before both speaking and applyOperation, so neither runs in this case.
                StaticVariables.dahiController.analysesResponse(result.getJSONObject("detail"));
                return;
            }
            if (messageText != null) {
                voice.speak(messageText, false, true);
            }
            // waitMessage (4) and confirm (3) operations are not applied here and stay stored in
            // DahiNode; any other custom operation runs right after the text is spoken.
            if (DahiNode.whichAction!=4&&DahiNode.whichAction!=3&&existOperation==true) {
                StaticVariables.CurrentController.applyOperation(DahiNode.actionOperationMethod, DahiNode.actionOperationInputs);
            }
        }

    }


    /**
     * On a new intent, builds a view node from detail and hands it to setParamViews; otherwise
     * passes each parameter of detail.params to updateParamView one at a time.
     */
    private void setParams(JSONObject result) throws JSONException {
        if (newIntent) {
            try {
                JSONObject viewNode = new JSONObject();
                JSONObject detail = result.getJSONObject("detail");
                if (detail.has("messages")) {
                    viewNode.put("messages", detail.getJSONArray("messages"));
                }
                // A JSON null "params" is skipped here, as in the update branch below.
                if (detail.has("params") && !detail.isNull("params")) {
                    viewNode.put("params", detail.getJSONObject("params"));
                }
                // If detail.action.message holds several custom messages, each put overwrites the
                // previous one, so the view node keeps the last.
                if (detail.has("action") && detail.getJSONObject("action").has("message")) {
                    JSONArray detailMessages = detail.getJSONObject("action").getJSONArray("message");
                    for (int i = 0; i < detailMessages.length(); i++) {
                        JSONObject detailMessage = detailMessages.getJSONObject(i);
                        if (detailMessage.getString("type").equals("custom")) {
                            viewNode.put("action", detailMessage);
                        }
                    }

                }
                AppStaticVariables.activity.CurrentNode = detail;
                StaticVariables.CurrentController.setParamViews(viewNode, true);
            } catch (Exception e) {
                // Any exception while building the view node is printed and swallowed, so
                // CurrentNode and the views may stay unset for this response.
                e.printStackTrace();
            }

        } else {
            // optJSONObject gives null for a missing or non-object params, and then nothing is
            // updated.
            JSONObject params = result.getJSONObject("detail").optJSONObject("params");
            if (params == null)
                return;
            Iterator<String> paramsIter = params.keys();
            while (paramsIter.hasNext()) {
                String field = paramsIter.next();
                JSONObject paramObject = params.getJSONObject(field);
                // Writes the key into its own object, e.g. key "date" adds "name":"date"; this
                // changes the object inside result itself.
                paramObject.put("name", field);
                StaticVariables.CurrentController.updateParamView(paramObject);
            }
        }

    }

}
