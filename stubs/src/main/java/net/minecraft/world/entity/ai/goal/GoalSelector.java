// Stand-in for Minecraft's goal selector: goals in priority order; each tick, running goals that may go on tick,
// and goals that may start start.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();
    private final Set<Goal> running = new HashSet<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(Entry::priority));
    }

    public void m_25352_(int priority, Goal goal) {
        addGoal(priority, goal);
    }

    /**
     * Every usable goal runs at once here; Minecraft makes goals with a shared flag exclude each
     * other.
     */
    public void tick() {
        for (Entry entry : List.copyOf(goals)) {
            Goal goal = entry.goal;
            if (running.contains(goal)) {
                if (goal.canContinueToUse()) {
                    goal.tick();
                } else {
                    running.remove(goal);
                    goal.stop();
                }
            } else if (goal.canUse()) {
                running.add(goal);
                goal.start();
            }
        }
    }

    private record Entry(int priority, Goal goal) {
    }
}
