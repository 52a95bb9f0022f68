/*
 * Maps a KClass to its Java class, swapping each primitive class for its boxed wrapper so it can
 * be used where an object type is needed; reference classes pass through unchanged.
 */
package app.dravodor

import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass
import java.lang.Boolean as JavaBoolean
import java.lang.Byte as JavaByte
import java.lang.Character as JavaCharacter
import java.lang.Short as JavaShort
import java.lang.Integer as JavaInteger
import java.lang.Float as JavaFloat
import java.lang.Long as JavaLong
import java.lang.Double as JavaDouble
import java.lang.Void as JavaVoid

/**
 * Returns the Java class of this KClass, using the boxed wrapper class for primitive types.
 */
public val <T : Any> KClass<T>.javaObjectType: Class<T>
  get() {
    // The cast throws ClassCastException for any KClass that is not a ClassReference.
    val rt = (this as ClassReference).jClass
    return (if (rt.isPrimitive) {
      // Dispatches on the primitive's Java name, e.g. int gives java.lang.Integer and void gives
      // java.lang.Void.
      when (rt.name) {
        "boolean" -> JavaBoolean::class.java
        "byte" -> JavaByte::class.java
        "char" -> JavaCharacter::class.java
        "short" -> JavaShort::class.java
        "int" -> JavaInteger::class.java
        "float" -> JavaFloat::class.java
        "long" -> JavaLong::class.java
        "double" -> JavaDouble::class.java
        "void" -> JavaVoid::class.java
        else -> rt
      }
    } else rt) as Class<T>
  }
