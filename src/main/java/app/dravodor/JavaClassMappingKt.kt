package app.dravodor

import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass

/**
 * Returns the Java class of this KClass, using the boxed wrapper class for primitive types.
 */
public val <T : Any> KClass<T>.javaObjectType: Class<T>
  get() {
    // The cast requires this KClass to be a ClassReference; any other implementation throws
    // ClassCastException.
    val rt = (this as ClassReference).jClass
    return (if (rt.isPrimitive) {
      // Primitive classes are named by their lowercase keyword, so each maps to its wrapper;
      // "void" becomes Void.
      when (rt.name) {
        "boolean" -> java.lang.Boolean::class.java
        "byte" -> java.lang.Byte::class.java
        "char" -> java.lang.Character::class.java
        "short" -> java.lang.Short::class.java
        "int" -> java.lang.Integer::class.java
        "float" -> java.lang.Float::class.java
        "long" -> java.lang.Long::class.java
        "double" -> java.lang.Double::class.java
        "void" -> java.lang.Void::class.java
        else -> rt
      }
    } else rt) as Class<T>
  }
