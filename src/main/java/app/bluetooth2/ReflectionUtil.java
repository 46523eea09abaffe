package app.bluetooth2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Every finder searches only the given class, not its superclasses, and disables access checks on
 * what it finds. setAccessible failures are not caught.
 */
public final class ReflectionUtil
{
    /**
     * Reads a <b>static</b> <b>int</b> field of a class via reflection, regardless of its modifiers.
     * 
     * @param _clazz - class to query
     * @param _name - field name
     * @return integer value of field
     * 
     * @throws NoSuchFieldException - field was not found
     * @throws IllegalAccessException - field is inaccessible
     */
    public static final int getStaticInt(final Class<?> _clazz, final String _name) throws IllegalAccessException, NoSuchFieldException
    {
        // raising is true, so a missing field throws instead of yielding null. A null target works
        // only for static fields: an instance field throws NullPointerException, and a type not
        // convertible to int throws IllegalArgumentException.
        return ReflectionUtil.findField(_clazz, true, _name).getInt(null);
    }    
    
    /**
     * Like {@link ReflectionUtil#getStaticInt(Class, String)} but silently returns default value on any failure.
     * 
     * @param _clazz - class to query
     * @param _name - field name
     * @param _defVal - default value to return if field not found, is inaccessible or has incompatible type
     * @return integer value of field
     */
    public static final int getStaticIntOrDefault(final Class<?> _clazz, final String _name, final int _defVal)
    {
        // Catching Throwable also swallows errors from class initialization, which a first static
        // read can trigger.
        try
        {
            return ReflectionUtil.getStaticInt(_clazz, _name);
        }
        // silently suppress any error
        catch (final Throwable _ex)
        {
            return _defVal;
        }
    }
    
    
    /**
     * Reads a <b>static</b> <b>String</b> field of a class via reflection, regardless of its modifiers.
     * 
     * @param _clazz - class to query
     * @param _name - field name
     * @return String value of field
     * 
     * @throws NoSuchFieldException - field was not found
     * @throws IllegalAccessException - field is inaccessible
     */
    public static final String getStaticString(final Class<?> _clazz, final String _name) throws IllegalAccessException, NoSuchFieldException
    {
        // A field of another type throws ClassCastException. A field holding null returns null.
        return (String)ReflectionUtil.findField(_clazz, true, _name).get(null);
    }
    
    
    /**
     * Like {@link ReflectionUtil#getStaticString(Class, String)} but silently returns default value on any failure.
     * 
     * @param _clazz - class to query
     * @param _name - field name
     * @param _defVal - default value to return if field not found, is inaccessible or has incompatible type
     * @return String value of field
     */
    public static final String getStaticStringOrDefault(final Class<?> _clazz, final String _name, final String _defVal)
    {
        try
        {
            // A field that holds null yields null here, not _defVal.
            return ReflectionUtil.getStaticString(_clazz, _name);
        }
        // silently suppress any error
        catch (final Throwable _ex)
        {
            return _defVal;
        }
    }    
    
    /**
     * Tries to extract valid, non-null, exception cause from reflection-wrapper exception object.<br/>
     * Returns raw object itself if not possible.
     * 
     * @param _ex - reflection-wrapped exception
     * @return real exception cause
     */
    public static final Throwable unwrapException(final InvocationTargetException _ex)
    {
        // Prefers the target, then the cause, and falls back to the wrapper itself.
        if (_ex != null)
        {
            final Throwable _inner = _ex.getTargetException();
            final Throwable _cause = _ex.getCause();
            return ((_inner != null) ? _inner : ((_cause != null) ? _cause : _ex));
        }
        // For a null argument an exception object is returned, not thrown.
        return new NullPointerException("kaboom: _ex is NULL!");
    }
    
    /**
     * Tries to obtain <b>non-inherited</b> class constructor (by exact <i>parameter types</i>),
     * regardless of modifiers.
     * @throws NoSuchMethodException - constructor not found and <i>_raising</i> is set
     */
    public static final Constructor<?> findConstructor(final Class<?> _clazz, final boolean _raising, final Class<?>... _sign) throws NoSuchMethodException
    {
        try
        {
            // A null or empty _sign selects the no-argument constructor.
            final Constructor<?> _ctor = _clazz.getDeclaredConstructor(_sign);
            if ((_ctor != null) && (!_ctor.isAccessible()))
                _ctor.setAccessible(true);
            return _ctor;
        }
        // because of raising
        catch (final NoSuchMethodException _ex)
        {
            // returning null if not needed
            if (!_raising)
                return null;
            // rethrowing
            throw _ex;
        }
    }
    
    /**
     * Tries to obtain <b>non-inherited</b> class field by name, regardless of modifiers.
     * @throws NoSuchFieldException - field not found and <i>_raising</i> is set
     */
    public static final Field findField(final Class<?> _clazz, final boolean _raising, final String _name) throws NoSuchFieldException
    {
        try
        {
            // Inherited fields are not found here. Look them up on the declaring superclass
            // instead.
            final Field _field = _clazz.getDeclaredField(_name);
            if ((_field != null) && (!_field.isAccessible()))
                _field.setAccessible(true); 
            return _field;
        }
        // because of raising
        catch (final NoSuchFieldException _ex)
        {
            // returning null if not needed
            if (!_raising)
                return null;
            // rethrowing only if needed is all
            throw _ex;
        }
    }
    
    /**
     * Tries to obtain <b>non-inherited</b> class method (by exact <i>name</i> and <i>parameter types</i>), regardless of modifiers.
     * 
     * @throws NoSuchMethodException - method not found and <i>_raising</i> is set
     */
    public static final Method findMethod(final Class<?> _clazz, final boolean _raising, final String _name, final Class<?>... _sign) throws NoSuchMethodException
    {
        try
        {
            // Parameter types must match exactly. A subtype or boxed type finds nothing.
            final Method _name2 = _clazz.getDeclaredMethod(_name, _sign);
            if ((_name2 != null) && (!_name2.isAccessible()))
                _name2.setAccessible(true);
            return _name2;
        }
        // because of raising
        catch (final NoSuchMethodException _ex)
        {
            // returning null if not needed
            if (!_raising)
                return null;
            // rethrowing only if needed is all
            throw _ex;
        }
    }
    
}
