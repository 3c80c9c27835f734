// Stand-in for com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.entity.task;

public class TaskManager {
}
