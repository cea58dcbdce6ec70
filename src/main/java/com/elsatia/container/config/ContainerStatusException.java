package com.elsatia.container.config;

/**
 * Thrown when an operation cannot be completed because of the container's current status.
 */
public class ContainerStatusException extends IllegalStateException {

   private static final long serialVersionUID = 20101018L;

   public ContainerStatusException(ContainerStatus status) {
      // The status is appended by its name, for example "...due to atom status PAUSED".
      this("Operation could not be completed due to atom status " + status);
   }

   public ContainerStatusException(String msg) {
      super(msg);
   }

}
