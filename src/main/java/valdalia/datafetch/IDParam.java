/*
 * Holds one named request value with two tags: its value type and where it is sent. getStringValue
 * turns the value into text according to the type tag.
 */
package valdalia.datafetch;

public class IDParam {
	private String name;
	private Object value;
	private IDParamType idParamType;
	private IDParamRequestType idParamRequestType;

	// Where the param is sent
	public enum IDParamRequestType {
		GET,
		POST,
		BOTH,
		HEADER, // For header metadata such as user agents
	}

	public enum IDParamType {
		STRING,
		INT,
		FLOAT,
		BOOL,
		DOUBLE,
		JSON
	}

	public IDParam(String name, Object value, IDParamType idParamType, IDParamRequestType idParamRequestType) {
		this.name = name;
		this.value = value;
		this.idParamType = idParamType;
		this.idParamRequestType = idParamRequestType;
	}

	// Default values for convenience
	public IDParam(String name, Object value) {
		this.name = name;
		this.value = value;
		this.idParamType = IDParamType.STRING;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}
	
	/**
	 * A STRING value is cast, so null stays null. Every other type goes through String.valueOf, so
	 * INT 5 gives "5" and a null value gives "null".
	 */
	public String getStringValue(){
		return idParamType == IDParamType.STRING ? (String) value : String.valueOf(value); //No casting of the object if its a string
	}
	
	public void setValue(Object value) {
		this.value = value;
	}

	public IDParamType getIdParamType() {
		return idParamType;
	}

	public void setIdParamType(IDParamType idParamType) {
		this.idParamType = idParamType;
	}

	public IDParamRequestType getIdParamRequestType() {
		return idParamRequestType;
	}

	public void setIdParamRequestType(IDParamRequestType idParamRequestType) {
		this.idParamRequestType = idParamRequestType;
	}

	@Override
	public String toString() {
		return "Name: " + this.name + ", Value: " + this.value + ", idParamType: " + this.idParamType + ", idParamRequestType: " + this.idParamRequestType;
	}
}
