/*
 * Holds the dialogue state shared by the engine as static fields, so each process has one dialogue
 * state; reset returns every field except isFinish to its starting value.
 */
package me.dahi.core.engine;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is holding necessary node information
 */
public class DahiNode {
	public static JSONObject realNode;
	protected static String paramName = null;
	protected static String actionOperationMethod = null;
	protected static JSONArray actionOperationInputs = null;
	protected  static List<String> actionOperationTexts = null;
	protected static int wantedParamAskCount = 0;
	/**
	 * Values set in the engine: 1 after reset, 2 question, 3 confirm, 4 waitMessage, 6 nickname, 7
	 * several first names.
	 */
	protected static int whichAction = 1;
	protected static String current_flow_id = null;
	protected static String wantedParam;
	protected static JSONObject wantedParamNode;
	/**
	 * This method sets params to null
	 */
	protected static void reset() {
		whichAction = 1;
		paramName = null;
		wantedParam = null;
		wantedParamNode = null;
		wantedParamAskCount = 0;
		realNode = null;
		actionOperationMethod = null;
		actionOperationInputs = null;
		actionOperationTexts = null;
		current_flow_id = null;
	}


	public static boolean isFinish=true;
}
