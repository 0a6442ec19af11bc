/*
 * Declares a client whose single operation, getTask, hands back a Task.
 */
package appset;

import tasks.Task;

public interface AppSetClient {
  Task getTask();
}
