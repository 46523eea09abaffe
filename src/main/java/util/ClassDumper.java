package util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Dumps information (e.g. constructors, fields, methods) about a Class to a
 * string buffer.
 */
public final class ClassDumper {
    
    
    /**
     * Joins the base name and any nested names with '$', the JVM binary-name form, e.g. "a.B" plus
     * {"C"} gives "a.B$C". Either argument may be null.
     */
    private static final void appendNameParts(
        StringBuffer buf, String clsName, String[] subClsNames
    ) {
        // build class name
        if (clsName != null)
            buf.append(clsName);
        if (subClsNames != null) {
            for (String subClsName : subClsNames) {
                buf.append('$');
                buf.append(subClsName);
            }
        }
    }
    
    
    /**
     * Dumps a top-level class; passing null nested names skips the nested-class walk.
     */
    public static final void appendClassName(
        StringBuffer buf,
        String clsName
    ) {
        dumpClass(buf, clsName, null);
    }
    
    
    /**
     * Dumps a single nested class of clsName, found by simple name with case ignored.
     */
    public static final void appendInnerClassName(
        StringBuffer buf,
        String clsName,
        String subClsName
    ) {
        dumpClass(buf, clsName, new String[] {subClsName});
    }
    
    
    /**
     * Dumps information about a Class to a string buffer.
     * 
     * @param buf String buffer to dump to.
     * @param clsName Name of the class to base dump around.
     * @param subClsNames Optional hierarchy of sub-class names to walk from the
     * base class (matched by simple name, ignoring case).
     */
    public static final void dumpClass(
        StringBuffer buf,
        String clsName,
        String[] subClsNames
    ) {
        // Stays null unless every lookup succeeds, so the report body below is written only for a
        // fully resolved class.
        Class cls = null;
        String fullClsName = clsName;
        try {
            // try to get the class
            cls = Class.forName(clsName);
            
            // if sub-class names were given, work down the heirarchy
            // of them to find the class
            if (subClsNames != null) {
                // Each name is looked up among the declared classes of the one found before it, so
                // the order runs outermost to innermost.
                int count = subClsNames.length;
                String subClsName;
                Class subCls;
                boolean found;
                for (int i = 0; i < count; ++i) {
                    // get a sub-class name to use
                    subClsName = subClsNames[i];
                    
                    // try to seek the sub-class among currently known
                    // sub-classes
                    found = false;
                    // Only directly declared nested classes are searched; inherited member classes
                    // are not matched.
                    Class[] knownSubs = cls.getDeclaredClasses();
                    int n = knownSubs.length;
                    for (int j = 0; j < n; ++j) {
                        // get a known sub-class
                        subCls = knownSubs[j];
                        
                        // if this is the sub-class we're looking for
                        if (subClsName.equalsIgnoreCase(
                            subCls.getSimpleName()
                        )) {
                            // update the full class name (and owner
                            // class reference)
                            fullClsName += "$" + subClsName;
                            // If two nested classes differ only by case, the later match wins and
                            // the name gains one "$" part per match.
                            cls = subCls;
                            
                            // flag that was found
                            found = true;
                        }
                    }
                    
                    // if sub-class not found, bail without dumping a class
                    if (!found) {
                        // Clearing the class here makes the generic catch below write only the
                        // error line and skip the body.
                        cls = null;
                        throw new Exception(
                            "Sub-class \"" + subClsName + "\" not found."
                        );
                    }
                }
            }
            
        } catch (ExceptionInInitializerError err) {
            
            // build class name
            appendNameParts(buf, clsName, subClsNames);
            // A class whose static initializer throws reaches this branch; the name is rebuilt
            // from the requested parts, not from fullClsName.
            buf.append("> ");
            
            // build initialization error message
            buf.append(err.toString());
            // Cause and wrapped exception are listed separately; on common JVMs both are the same
            // throwable, so it may show twice.
            if (err.getCause() != null) {
                buf.append("\n\n");
                buf.append("CAUSE: ");
                buf.append(err.getCause().toString());
            }
            if (err.getException() != null) {
                buf.append("\n\n");
                buf.append("EXCEPTION: ");
                buf.append(err.getException().toString());
            }
            
        } catch (ClassNotFoundException err) {
            
            // build 'not found' error message
            buf.append(err.toString());
            
        } catch (Throwable err) {
            
            // build class name
            appendNameParts(buf, clsName, subClsNames);
            // The "Sub-class ... not found." exception thrown above is reported through this
            // branch.
            buf.append("> ");
            
            // build generic error message
            buf.append(err.toString());
            
        }
        
        // if the class object was retrieved, or a sub-class...
        if (cls != null) {
            // build header
            buf.append("CLASS> " + fullClsName);
            
            // get all known sub-classes
            Class[] subClassList = cls.getDeclaredClasses();
            // The report sections are nested classes, constructors, fields and methods, each
            // tagged with its own prefix character.
            int count = subClassList.length;
            
            // log all sub-classes
            Class subClass;
            for (int i = 0; i < count; ++i) {
                // get a sub-class
                subClass = subClassList[i];
                
                // list it
                buf.append("\n| " + subClass.toString());
            }
            
            // get all known constructors
            buf.append("\n\nCONSTRUCTORS>");
            // Declared constructors only, of any access level; inherited ones are not listed.
            Constructor[] constructorList = cls.getDeclaredConstructors();
            
            // log all constructors
            count = constructorList.length;
            Constructor constructor;
            for (int i = 0; i < count; ++i) {
                // get a constructor
                constructor = constructorList[i];
                
                // list it
                buf.append("\n+ " + constructor.toString());
            }
            
            // get all known fields
            buf.append("\n\nFIELDS>");
            // Fields of any access level declared by this class itself; inherited fields are not
            // included.
            Field[] fieldList = cls.getDeclaredFields();
            
            // log all fields
            count = fieldList.length;
            Field field;
            for (int i = 0; i < count; ++i) {
                // get a field
                field = fieldList[i];
                
                // The value read succeeds only for static fields; instance fields throw, and so do
                // fields that cannot be made accessible, and those are listed with no value.
                try {
                    // open field accessibility
                    field.setAccessible(true);
                    
                    // get the value currently stored in the field
                    Object value = field.get(null);
                    // A null field and a toString() that returns null both print as "(null)".
                    String valueStr = "(null)";
                    if (value != null) valueStr = value.toString();
                    if (valueStr == null) valueStr = "(null)";
                    
                    // list it and its value
                    buf.append(
                        "\n* " + field.toString() + " = \"" + valueStr + "\""
                    );
                    
                } catch (Throwable err) {
                    
                    // list the field (with the value being indicated as
                    // not retrievable)
                    buf.append("\n* " + field.toString());
                    
                }
            }
            
            // get all known methods
            buf.append("\n\nMETHODS>");
            // Declared methods only, including private ones and excluding inherited ones.
            Method[] methodList = cls.getDeclaredMethods();
            
            // log all methods
            count = methodList.length;
            Method method;
            for (int i = 0; i < count; ++i) {
                // get a method
                method = methodList[i];
                
                // list it
                buf.append("\n- " + method.toString());
            }
        }
        
        // log flush
        buf.append("\n\n\n===\n\n\n");
    }
}
