package com.mitevik.lib.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Diverses kleine Utilities zum Thema Reflection
 */
public class ReflectionUtil
{
	//==================================================================================================================
	// private constructor, no instances
	//==================================================================================================================
	private ReflectionUtil()
	{}
	//==================================================================================================================
	/**
	 * Return the first non-static, non-private, non-protected method of a super class (up to topCls) that is not
	 * overridden in cls.
	 * Example:
	 * <code>
	 * Method method = ReflectionUtil.firstNonOverriddenMethod( subClass, Object.class );
	 * </code>
	 */
	public static Method firstNonOverriddenMethod( Class<?> cls, Class<?> topCls )
	{
		// Only methods declared directly in cls count as overrides; an override in an intermediate
		// class is not seen. Package-private and public methods are candidates.
		Class<?> currCls = cls;
		Method[] cm = currCls.getDeclaredMethods();

		// topCls is scanned before the stop test, so its own methods are included. If topCls is
		// never reached, the walk goes up to Object and ends with null.
		for( ; (currCls = currCls.getSuperclass()) != null; ) {
			Method[] pm = currCls.getDeclaredMethods();
			// The order within a class follows getDeclaredMethods, which is unspecified, so
			// "first" is not stable across JVMs.
			for( Method p_method : pm ) {
				String p_method_name = p_method.getName();
				if( Modifier.isStatic( p_method.getModifiers() ) ) {
					continue;
				}
				if( Modifier.isPrivate( p_method.getModifiers() ) ) {
					continue;
				}
				if( Modifier.isProtected( p_method.getModifiers() ) ) {
					continue;
				}
				boolean get_out = true;
				for( Method c_method : cm ) {
					if( c_method.getName().equals( p_method_name ) ) {
						// Matching is by name and exact parameter types; return types are not
						// compared.
						if( Arrays.equals( c_method.getParameterTypes(), p_method.getParameterTypes() ) ) {
							get_out = false; // overridden in cls
							break;
						}
					}
				}
				if( get_out ) {
					return p_method;
				}
			}
			// Compared by name, so a same-named class from another class loader also stops the
			// walk.
			if( currCls.getName().equals( topCls.getName() ) ) {
				return null;
			}
		}
		return null;
	}
	//================================================================================================================
	/**
	 * Ermittelt den Wert eines Feldes des angegebenen Objektes auch wenn das Feld Private ist.
	 */
	public static Object getPrivateField(Object object, String fieldName) 
		throws NoSuchFieldException, IllegalAccessException 
	{
		// Uses the runtime class, so a field declared only in a superclass is not found here.
		return getPrivateField( object.getClass(), object, fieldName );
	}
	//================================================================================================================
	/**
	 * Ermittelt den Wert eines Feldes des angegebenen Objektes auch wenn das Feld Private ist.
	 */
	public static Object getPrivateField( Class<?> clazz, Object object, String fieldName )
		throws NoSuchFieldException, IllegalAccessException
	{
		// getDeclaredField sees only fields declared in clazz itself. Pass the declaring class to
		// reach an inherited field.
		Field f = clazz.getDeclaredField( fieldName );
		f.setAccessible( true );
		return f.get( object );
	}
	//================================================================================================================
	/**
	 * Setze den Wert eines Feldes des angegebenen Objektes auch wenn das Feld Private ist.
	 */
	public static void setPrivateField(Object object, String fieldName, Object value)
		throws NoSuchFieldException, IllegalAccessException
	{
		setPrivateField( object.getClass(), object, fieldName, value );
	}
	//================================================================================================================
	/**
	 * Setze den Wert eines Feldes des angegebenen Objektes auch wenn das Feld Private ist.
	 */
	public static void setPrivateField(Class<?> clazz, Object object, String fieldName, Object value)
		throws NoSuchFieldException, IllegalAccessException
	{
		Field f = clazz.getDeclaredField( fieldName );
		f.setAccessible( true );
		f.set( object, value );
	}
	//================================================================================================================
	/**
	 * Ruft eine PRIVATE Methode eines Objektes auf. Die Parameter werden paarweise als Typ und Wert uebergeben.
	 */
	public static Object invokePrivateMethod(
		final Class<?> pWhatsThis, final Object pOnObject, final String pMethodName, final Object... pParameters)
		throws java.lang.NoSuchMethodException, java.lang.IllegalAccessException, InvocationTargetException
	{
		// Only an explicit null array lands here. A call with no varargs passes an empty array and
		// takes the other branch with zero parameters.
		if (pParameters == null) {
			final Method m = pWhatsThis.getDeclaredMethod(pMethodName);
			m.setAccessible(true); // UGLY HACK!
			return m.invoke(pOnObject);
		}
		else {
			// Arguments alternate between type and value. Example: String.class, "a", int.class, 3
			// gives types {String, int} and values {"a", 3}. An odd trailing element is ignored,
			// and primitive parameters need the primitive Class, such as int.class.
			final int z = pParameters.length / 2;
			final Class[] cls = new Class[z];
			final Object[] vls = new Object[z];
			for (int i = 0; i < z; i++) {
				cls[i] = (Class) pParameters[2 * i];
				vls[i] = pParameters[2 * i + 1];
			}
			final Method m = pWhatsThis.getDeclaredMethod(pMethodName, cls);
			m.setAccessible(true); // UGLY HACK!
			return m.invoke(pOnObject, vls);
		}
	}
	//================================================================================================================
}
