/*
 * Describes one settings-menu entry by a code string, a type, a depth and an int value, and turns
 * type and value codes into display labels and, for screen brightness, into a window brightness
 * level. The int constants are the type codes 1 to 4 and per-type value codes; value codes repeat
 * across types, so quality 2 and brightness 2 are told apart only by the type. AppObject.init uses
 * the static getValue to turn a stored brightness entry into a float.
 */
package com.mitarix.android.model;

public class SetupItem {

	/**
	 * A value of 0 marks a top-level entry, which is named after its type instead of after a
	 * value.
	 */
	public static int VALUE_TOP_MENU = 0;
	
	public static int	TYPE_VIEW_QUALITY	= 1; 
	
	public static int VALUE_QUALITY_LOW		= 1; 
	public static int VALUE_QUALITY_NORMAL	= 2; 
	public static int VALUE_QUALITY_HIGH	= 3; 
	public static int VALUE_QUALITY_AUTO	= 4; 
	
	
	public static int TYPE_BUFFERING_TIME	= 2; 
	
	
	public static int TYPE_VIEW_SCREEN_BRIGHTNESS	= 3; 
	
	public static int SETUP_BRIGHTNESS_LOW		= 1;// 어둡게
	public static int SETUP_BRIGHTNESS_NORMAL	= 2;// 보통
	public static int SETUP_BRIGHTNESS_HIGH		= 3;// 밝게
	public static int SETUP_BRIGHTNESS_AUTO		= 4;
	
	/**
	 * Levels on the window screenBrightness scale: 0 darkest, 1.0 brightest, and -1 to leave the
	 * system brightness in force.
	 */
	public static float VALUE_BRIGHTNESS_LOW	= Float.valueOf("0");// 어둡게
	public static float VALUE_BRIGHTNESS_NORMAL	= Float.valueOf("0.5");// 보통
	public static float VALUE_BRIGHTNESS_HIGH	= Float.valueOf("1.0");// 밝게
	public static float VALUE_BRIGHTNESS_AUTO	= Float.valueOf("-1");// 자동
	
	public static int TYPE_PROGRAM_INFO	= 4; 
	
	
	private String name;
	private int value;
	private int type;
	private String code;
	private int depth;
	
	/**
	 * The name is fixed here from the value given; later setValue or setType calls leave it as it
	 * was, while getCurTypeName and getCurValueName recompute from the current fields.
	 */
	public SetupItem(String code,int type,int depth,int value){
		this.code = code;
		this.type = type;
		if(value == VALUE_TOP_MENU)
			this.name = getTypeName(type);
		else
			this.name = getValueName(value,type);
		this.value= value;
		this.depth= depth;
		
	}
	

	public int getDepth() {
		return depth;
	}


	public void setDepth(int depth) {
		this.depth = depth;
	}


	public int getValue(){
		return this.value;
	}
	
	public void setValue(int value){
		this.value = value;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	@Override
	public String toString() {
		return "SetupItem [code=" + code + ", type=" + type + ", name=" + name
				+ ", value=" + value + ", depth=" + depth + "]";
	}


	public static String getTypeName(int type){
		if( type == TYPE_VIEW_QUALITY) 
			return "화질";
		else if( type == TYPE_BUFFERING_TIME)
			return "버퍼링 시간";
		else if( type == TYPE_VIEW_SCREEN_BRIGHTNESS)
			return "화면 밝기";
		else if( type == TYPE_PROGRAM_INFO)
			return "프로그램정보";
		else
			return "";
	}
	
	/**
	 * An unknown type, or an unknown value within quality or brightness, gives an empty string;
	 * buffering time needs no table, so value 5 gives "5초".
	 */
	public static String getValueName(int value,int type){
		
		if( type == TYPE_VIEW_QUALITY){
			if( value == VALUE_QUALITY_LOW) 
				return "저화질";
			else if( value == VALUE_QUALITY_NORMAL) 
				return "보통화질";
			else if( value == VALUE_QUALITY_HIGH) 
				return "고화질";
			else if( value == VALUE_QUALITY_AUTO) 
				return "자동";
		}else if( type == TYPE_BUFFERING_TIME){
			return value +"초";
		}else if( type == TYPE_VIEW_SCREEN_BRIGHTNESS){
			if(value == SETUP_BRIGHTNESS_LOW)
				return "어둡게";
			else if(value == SETUP_BRIGHTNESS_NORMAL)
				return "보통";
			else if(value == SETUP_BRIGHTNESS_HIGH)
				return "밝게";
			else if(value == SETUP_BRIGHTNESS_AUTO)
				return "자동";
		}
			return "";
	}

	/**
	 * Only brightness values map to a level, for example SETUP_BRIGHTNESS_HIGH (3) to 1.0f; every
	 * other type or value returns -1, the same as the auto level. It differs from the instance
	 * getValue() only by its parameters.
	 */
	public static float getValue(int value,int type){
		
		if( type == TYPE_VIEW_SCREEN_BRIGHTNESS){
			if(value == SETUP_BRIGHTNESS_LOW)
				return VALUE_BRIGHTNESS_LOW;
			else if(value == SETUP_BRIGHTNESS_NORMAL)
				return VALUE_BRIGHTNESS_NORMAL;
			else if(value == SETUP_BRIGHTNESS_HIGH)
				return VALUE_BRIGHTNESS_HIGH;
			else if(value == SETUP_BRIGHTNESS_AUTO)
				return VALUE_BRIGHTNESS_AUTO;
		}
			return -1;
	}


	public String getCurTypeName(){
		return getTypeName(type);
	}
	public String getCurValueName(){
		return getValueName(value, type);
	}
	
}
