/* Stand-in for the host runtime's test kit type of this name: a free port in an Integer field of a JUnit 5 test. */
package org.mule.tck.junit5;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Marks an {@code Integer} field that gets a free port, published in the given system property, before each test.
 */
@Retention(RUNTIME)
@Target(FIELD)
@ExtendWith(DynamicPortExtension.class)
public @interface DynamicPort {

  String systemProperty();
}
