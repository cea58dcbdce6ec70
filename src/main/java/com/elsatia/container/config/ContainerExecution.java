/*
 * Reaches the current thread's execution task by reflection: the manager's static getCurrent call
 * yields a task object, and one of three no-argument task getters is then invoked on it, with the
 * result cast to the caller's expected type. All four Method handles are resolved once, when the
 * class initializes.
 */
package com.elsatia.container.config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper to access the current thread's execution context through reflection on the execution manager and its
 * current execution task.
 */
@Deprecated
public class ContainerExecution {

   private static final String MGR_CLASS_NAME = "com.elsatia.execution.ExecutionManager";
   private static final String MGR_GET_CURRENT_METHOD_NAME = "getCurrent";
   private static final String TASK_CLASS_NAME = "com.elsatia.execution.ExecutionTask";
   private static final String TASK_GET_ACCOUNT_NAME = "getAccountConfig";
   private static final String TASK_GET_CONTAINER_NAME = "getContainerConfig";
   private static final String TASK_GET_DIRECTORY_NAME = "getDirectory";

   /**
    * If either class or method cannot be found, findMethod throws during class initialization, and
    * this class then cannot be used at all.
    */
   private static final Method _getCurrentMethod = findMethod(MGR_CLASS_NAME, MGR_GET_CURRENT_METHOD_NAME);
   private static final Method _getAccountMethod = findMethod(TASK_CLASS_NAME, TASK_GET_ACCOUNT_NAME);
   private static final Method _getContainerMethod = findMethod(TASK_CLASS_NAME, TASK_GET_CONTAINER_NAME);
   private static final Method _getDirectoryMethod = findMethod(TASK_CLASS_NAME, TASK_GET_DIRECTORY_NAME);

   public static AccountConfig getCurrentAccountConfig() {
      return (AccountConfig) invoke(_getAccountMethod, getCurrentTask());
   }

   public static ContainerConfig getCurrentContainerConfig() {
      Object instance = getCurrentTask();
      // With no current task, null is returned without invoking the getter.
      if (instance != null) {
         return (ContainerConfig) invoke(_getContainerMethod, instance);
      }
      return null;
   }

   public static String getCurrentDirectory() {
      return (String) invoke(_getDirectoryMethod, getCurrentTask());
   }

   private static Object getCurrentTask() {
      // A null instance is accepted by Method.invoke only for a static method, which getCurrent
      // must be.
      return invoke(_getCurrentMethod, null);
   }

   /**
    * Both reflective failures become IllegalStateException with the original as cause; for
    * InvocationTargetException the getter's own exception is nested one level deeper.
    */
   private static Object invoke(Method method, Object instance) {
      try {
         return method.invoke(instance);
      } catch (InvocationTargetException e) {
         throw new IllegalStateException("Could not invoke execution method", e);
      } catch (IllegalAccessException e) {
         throw new IllegalStateException("Could not invoke execution method", e);
      }
   }

   private static Method findMethod(String className, String methodName) {
      try {
         // getMethod finds only public methods, here with no parameters.
         return Class.forName(className).getMethod(methodName);
      } catch (Exception e) {
         throw new IllegalStateException("Could not load current execution methods", e);
      }
   }
}
