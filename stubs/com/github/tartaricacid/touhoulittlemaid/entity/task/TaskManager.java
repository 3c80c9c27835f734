// Stand-in for com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.entity.task;

import java.util.ArrayList;
import java.util.List;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;

public class TaskManager {
    private final List<IMaidTask> tasks = new ArrayList<>();

    public void add(IMaidTask task) {
        this.tasks.add(task);
    }
}
