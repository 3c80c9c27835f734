// Stand-in for com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.api.task;

public interface IMaidTask {
}
