/*
 * Holds a set of named estimator parameters, each registered with a ParameterType and stored as a
 * string value. A name must be registered, with a type default from getDefaultForType or an
 * explicit value, before setParameter or parse can assign it. The typed getters check the
 * registered type and convert the stored string when it is read. getType sorts a raw value into a
 * type by its characters, and both setParameter and fromString depend on it. toString writes the
 * colon-separated name=value form that parse and fromString split.
 */
package xtc.server.docStatInfo;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import xtc.server.XTCexception;

/**
 * This class is a serializable set with typified parameters
 */
public class XTCestimatorParameters implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Maps each name to its type, while paramValues maps the same name to its current string;
	 * registerParameter writes both maps together, so they share one key set.
	 */
	private HashMap<String, ParameterType> validParameters;
	private HashMap<String, String> paramValues;
	
	public XTCestimatorParameters()
	{
		this.validParameters = new HashMap<String, ParameterType>();
		this.paramValues = new HashMap<String, String>();
	}
	
	public boolean acceptsParameter(String name)
	{
		return this.validParameters.containsKey(name);
	}
	
	public String getParamValue(String name) throws XTCexception
	{
		if(!this.acceptsParameter(name))
			throw new XTCexception("Estimator does not support given parameter: "+name);
		return this.paramValues.get(name);
	}
	
	public boolean getBooleanValue(String name) throws XTCexception
	{
		// getParamType throws first for an unregistered name, so an unknown name is reported as
		// unsupported rather than as a type mismatch.
		if(this.getParamType(name)!=ParameterType.BOOLEAN)
			throw new XTCexception("Requested parameter is not of type boolean");
		return stringToBoolean(this.getParamValue(name));
	}
	
	public int getIntegerValue(String name) throws XTCexception
	{
		if(this.getParamType(name)!=ParameterType.INTEGER)
			throw new XTCexception("Requested parameter is not of type integer");
		try
		{
			return stringToInteger(this.getParamValue(name));
		}
		catch(NumberFormatException e)
		{
			throw new XTCexception(e);
		}
	}
	
	public double getDoubleValue(String name) throws XTCexception
	{
		if(this.getParamType(name)!=ParameterType.DOUBLE)
			throw new XTCexception("Requested parameter is not of type double");
		// getType also classifies strings like "1.2.3" as DOUBLE, because it only looks for digits
		// and dots; Double.valueOf rejects such a value, and the NumberFormatException is wrapped
		// as an XTCexception.
		try
		{
			return stringToDouble(this.getParamValue(name));
		}
		catch(NumberFormatException e)
		{
			throw new XTCexception(e);
		}
	}
	
	public ParameterType getParamType(String name) throws XTCexception
	{
		if(!this.acceptsParameter(name))
			throw new XTCexception("Estimator does not support given parameter: "+name);
		return this.validParameters.get(name);
	}
	
	public void registerParameter(String name)
	{
		this.registerParameter(name, ParameterType.BOOLEAN, getDefaultForType(ParameterType.BOOLEAN));
	}
	
	public void registerParameter(String name, ParameterType type)
	{
		this.registerParameter(name, type, getDefaultForType(type));		
	}
	
	/**
	 * Registering an existing name again overwrites both its type and its value; defaultValue is
	 * stored without checking it against the type.
	 */
	public void registerParameter(String name, ParameterType type, String defaultValue)
	{
		this.validParameters.put(name, type);
		this.paramValues.put(name, defaultValue);
	}
	
	public void setParameter(String name, String value) throws XTCexception
	{
		DBServices.debugStatic(this, String.format("Setting parameter %s to %s", name, value));
		// Name and value are lowercased before lookup, so "Text=TRUE" looks up "text" with the
		// value "true".
		name = name.toLowerCase();
		value = value.toLowerCase();
		if(!this.acceptsParameter(name))
			throw new XTCexception("Parameter "+name+" is not supported by structure");
		// The inferred type must match exactly: "5" is INTEGER and is rejected for a DOUBLE
		// parameter, while "5.0" is accepted.
		ParameterType valueType = getType(value);
		if(this.getParamType(name)!=valueType)
			throw new XTCexception(String.format("Parameter %s is not of the same type of the value given (%s != %s)", name, this.getParamType(name), valueType));
		this.paramValues.put(name, value);
	}
	
	public static boolean stringToBoolean(String value)
	{
		return Boolean.valueOf(value);
	}

	public static int stringToInteger(String value)
	{
		return Integer.valueOf(value);
	}
	
	public static double stringToDouble(String value)
	{
		return Double.valueOf(value);
	}
	
	public static String getDefaultForType(ParameterType type)
	{
		switch(type)
		{
		case BOOLEAN:
			return "false";
		case DOUBLE:
			return "0.0";
		case INTEGER:
			return "0";
		case STRING:
			return "";
		}
		return "";
	}
	
	public static ParameterType getType(String value)
	{
		// Blank values and the words true and false, in any case, count as BOOLEAN; anything else
		// is classified by its characters.
		if(!value.trim().equals("") && 
			!value.toLowerCase().equals("true") &&
			!value.toLowerCase().equals("false"))
		{
			ParameterType toRet = ParameterType.INTEGER;
			// Starts as INTEGER, turns DOUBLE on any '.', and returns STRING at the first other
			// character: "42" gives INTEGER, "0.5" gives DOUBLE, "end_biased_lbd" and "-1" give
			// STRING.
			for(int i=0; i<value.length(); i++)
			{
				switch(value.charAt(i))
				{
				case '0': case '1': case '2': case '3': case '4':
				case '5': case '6': case '7': case '8': case '9':
					break;
					
				case '.':
					toRet = ParameterType.DOUBLE;
					break;
					
				default:
					return ParameterType.STRING;
				}
			}
			return toRet;
		}
		else
		{
			return ParameterType.BOOLEAN;
		}
	}
	
	public void parse(String pString) throws XTCexception
	{
		if(pString==null || pString.trim().equals(""))
			return;
		// Pairs are split on ':', then on '='; each pair goes through setParameter, so every name
		// must already be registered; "a=1:b" throws at "b".
		String[] params = pString.split(":");
		for(String param : params)
		{
			String[] paramDef = param.split("=");
			if(paramDef.length!=2)
				throw new XTCexception("Syntax error on parameter definition for "+param);
			this.setParameter(paramDef[0], paramDef[1]);
		}
	}
	
	/**
	 * Unlike parse, this registers each pair fresh, with its type inferred from the value, and
	 * applies no lowercasing; for example, "method=full:maxpath=3" yields method as STRING "full"
	 * and maxpath as INTEGER "3".
	 */
	public static XTCestimatorParameters fromString(String pString) throws XTCexception
	{
		XTCestimatorParameters toRet = new XTCestimatorParameters();
		if(pString==null)
			return toRet;
		String[] params = pString.split(":");
		for(String param : params)
		{
			String[] paramDef = param.split("=");
			if(paramDef.length!=2)
				throw new XTCexception("Syntax error on parameter definition for "+param);
			toRet.registerParameter(paramDef[0], getType(paramDef[1]), paramDef[1]);
		}
		return toRet;
	}
	
	@Override
	public String toString()
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// c counts the entries printed so far, so ':' goes between entries but not after the last
		// one; the order follows HashMap iteration.
		int c=0;
		for(Map.Entry<String, String> paramEntry : this.paramValues.entrySet())
		{
			pw.print(String.format("%s=%s", paramEntry.getKey(), paramEntry.getValue()));
			c++;
			if(c<this.paramValues.size())
				pw.print(':');
		}
		return sw.toString();
	}
	
	public static enum ParameterType
	{
		BOOLEAN,
		INTEGER,
		DOUBLE,
		STRING
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Hashes the entry sets of both maps, to match equals, which compares those same entry
		// sets.
		result = prime * result + ((this.paramValues == null) ? 0 : this.paramValues.entrySet().hashCode());
		result = prime * result + ((this.validParameters == null) ? 0 : this.validParameters.entrySet().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(this.getClass() != obj.getClass())
			return false;
		XTCestimatorParameters other = (XTCestimatorParameters) obj;
		if(this.paramValues == null)
		{
			if(other.paramValues != null)
				return false;
		}
		else if(!this.paramValues.entrySet().equals(other.paramValues.entrySet()))
			return false;
		if(this.validParameters == null)
		{
			if(other.validParameters != null)
				return false;
		}
		else if(!this.validParameters.entrySet().equals(other.validParameters.entrySet()))
			return false;
		return true;
	}

}
