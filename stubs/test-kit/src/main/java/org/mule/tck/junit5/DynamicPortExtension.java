/* Stand-in for the host runtime's test kit: fills the fields marked with DynamicPort. */
package org.mule.tck.junit5;

import java.lang.reflect.Field;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.TestInstancePostProcessor;

/**
 * Gives each field marked with {@link DynamicPort} a free port right after the test instance is created, and publishes it.
 */
public class DynamicPortExtension implements TestInstancePostProcessor {

  @Override
  public void postProcessTestInstance(Object testInstance, ExtensionContext context) throws IllegalAccessException {
    for (Class<?> type = testInstance.getClass(); type != Object.class; type = type.getSuperclass()) {
      for (Field field : type.getDeclaredFields()) {
        DynamicPort dynamicPort = field.getAnnotation(DynamicPort.class);
        if (dynamicPort != null) {
          int port = org.mule.tck.junit4.rule.DynamicPort.findFreePort();
          field.setAccessible(true);
          field.set(testInstance, port);
          System.setProperty(dynamicPort.systemProperty(), String.valueOf(port));
        }
      }
    }
  }
}
