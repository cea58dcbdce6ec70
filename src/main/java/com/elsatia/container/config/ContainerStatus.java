package com.elsatia.container.config;

/**
 * The potential statuses of a container.
 */
public enum ContainerStatus {

   /**
    * Constant order is load-bearing. isStarting, isStopping, isPausedAndStopping,
    * isActivelyStopping and the later isPossibleStatus overrides all compare ordinals, so
    * inserting or reordering constants changes their answers. No constant accepts a transition to
    * itself.
    */
   INITIALIZING {
      @Override
      public boolean isValidTransition(final ContainerStatus newStatus) {
         return (newStatus == RUNNING || newStatus == STOPPING || newStatus == INIT_UPDATING);
      }

      @Override
      public boolean isPossibleStatus(final ContainerStatus targetStatus) {
         // From initialization every status, including INITIALIZING itself, still counts as
         // reachable.
         return true;
      }
   },
   INIT_UPDATING {
      @Override
      public boolean isValidTransition(final ContainerStatus newStatus) {
         return (newStatus == INITIALIZING || newStatus == PAUSING_FOR_STOP || newStatus == STOPPING);
      }

      @Override
      public boolean isPossibleStatus(final ContainerStatus targetStatus) {
         return true;
      }
   },
   RUNNING {
      @Override
      public boolean isValidTransition(final ContainerStatus newStatus) {
         return (newStatus == PAUSING || newStatus == PAUSING_FOR_STOP || newStatus == STOPPING);
      }

      @Override
      public boolean isPossibleStatus(final ContainerStatus targetStatus) {
         // Once running, only a return to INITIALIZING is ruled out. INIT_UPDATING is still
         // reported as possible.
         return (targetStatus != INITIALIZING);
      }
   },
   PAUSING {
      @Override
      public boolean isValidTransition(final ContainerStatus newStatus) {
         return (newStatus == PAUSED || newStatus == PAUSING_FOR_STOP || newStatus == STOPPING);
      }

      @Override
      public boolean isPossibleStatus(final ContainerStatus targetStatus) {
         return (targetStatus != INITIALIZING);
      }

      // PAUSING_FOR_STOP also answers true here, so use isStopping to tell a stop-bound pause from
      // a plain one.
      @Override
      public boolean isPausing() {
         return true;
      }
   },

   PAUSED {
      @Override
      public boolean isValidTransition(final ContainerStatus newStatus) {
         // A paused container can head for stopping directly, skipping PAUSING_FOR_STOP.
         return (newStatus == RUNNING || newStatus == PAUSED_FOR_STOP || newStatus == STOPPING);
      }

      @Override
      public boolean isPossibleStatus(final ContainerStatus targetStatus) {
         return (targetStatus != INITIALIZING);
      }

      @Override
      public boolean isPaused() {
         return true;
      }
   },
   PAUSING_FOR_STOP {
      @Override
      public boolean isValidTransition(final ContainerStatus newStatus) {
         return (newStatus == PAUSED_FOR_STOP || newStatus == STOPPING);
      }

      @Override
      public boolean isPossibleStatus(final ContainerStatus targetStatus) {
         // From here only this status and later ones remain reachable. For example, RUNNING
         // (ordinal 2) is not possible from PAUSING_FOR_STOP (5), but STOPPED (8) is.
         return (targetStatus.ordinal() >= ordinal());
      }

      @Override
      public boolean isPausing() {
         return true;
      }
   },

   PAUSED_FOR_STOP {
      @Override
      public boolean isValidTransition(final ContainerStatus newStatus) {
         return (newStatus == STOPPING);
      }

      @Override
      public boolean isPossibleStatus(final ContainerStatus targetStatus) {
         return (targetStatus.ordinal() >= ordinal());
      }

      @Override
      public boolean isPaused() {
         return true;
      }
   },
   STOPPING {
      @Override
      public boolean isValidTransition(final ContainerStatus newStatus) {
         return (newStatus == STOPPED);
      }

      @Override
      public boolean isPossibleStatus(final ContainerStatus targetStatus) {
         return (targetStatus.ordinal() >= ordinal());
      }
   },
   STOPPED {
      @Override
      public boolean isValidTransition(final ContainerStatus newStatus) {
         // STOPPED is terminal and no transition leaves it.
         return false;
      }

      @Override
      public boolean isPossibleStatus(final ContainerStatus targetStatus) {
         return (targetStatus.ordinal() >= ordinal());
      }
   };

   /**
    * Check that the provided newStatus is a valid state transition from this
    * status
    * 
    * @param newStatus
    * @return true if the transition is allowed
    */
   public abstract boolean isValidTransition(ContainerStatus newStatus);

   /**
    * Check that the target status is a possible status of the absorbing state.
    * If you are not already in the absorbing state or absorbing state is
    * INITIALIZING, then you should return true. For example using PAUSED as an
    * absorbing state, you would return false for RUNNING and true for
    * PAUSED,STOPPING,STOPPED.
    * 
    * @param targetStatus
    * @return true if the target status can still be reached
    */
   public abstract boolean isPossibleStatus(ContainerStatus targetStatus);

   /**
    * Extra convenience method to mark when the atom is in one of the
    * initialization stages, either still starting up or performing an init
    * update
    * 
    * @return true if this status is before actual running
    */
   public boolean isStarting() {
      // True only for INITIALIZING and INIT_UPDATING.
      return (ordinal() < RUNNING.ordinal());
   }

   /**
    * Extra convenience method to mark when the atom is pausing called to retire
    * the atom to PAUSED. [default = false]
    * 
    * @return true when pausing
    */
   public boolean isPausing() {
      return false;
   }

   /**
    * Extra convenience method to mark when the atom is completely in the PAUSED
    * state (retired) [default = false]
    * 
    * @return true when paused
    */
   public boolean isPaused() {
      return false;
   }

   /**
    * Extra convenience method to mark when the atom is at or beyond
    * PAUSING_FOR_STOP on its way to stopping
    * 
    * @return true when stopping
    */
   public boolean isStopping() {
      // True for PAUSING_FOR_STOP, PAUSED_FOR_STOP, STOPPING and STOPPED.
      return ordinal() >= PAUSING_FOR_STOP.ordinal();
   }

   /**
    * Convenience method to mark when the atom is at or beyond PAUSED_FOR_STOP
    * 
    * @return true when paused for stop or later
    */
   public boolean isPausedAndStopping() {
      return ordinal() >= PAUSED_FOR_STOP.ordinal();
   }

   /**
    * Convenience method to mark when the atom is STOPPING or STOPPED
    * 
    * @return true when actively stopping or stopped
    */
   public boolean isActivelyStopping() {
      return ordinal() >= STOPPING.ordinal();
   }
}
