package cn.ixvemex.touhou_little_maid_personality;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the tests that go through the started program: the loader builds the mod as an integrated game
 * (client side, so client subscribers run too) and starts a fresh server for each test.
 */
public abstract class StartedGame {
    protected StandInServer game;
    protected ServerLevel level;

    @BeforeEach
    void startGame() {
        // A fresh server per test keeps entities and vows from one test out of the next. The
        // stopGame call below must always run to pair with it.
        game = StandInServer.start(Dist.CLIENT);
        level = game.server().overworld();
    }

    @AfterEach
    void stopGame() {
        game.stop();
    }

    /** Spawns a maid at the given position, tamed by the owner when one is given. */
    protected EntityMaid spawnMaid(ServerPlayer owner, double x, double y, double z) {
        EntityMaid maid = EntityMaid.TYPE.create(level);
        maid.setPos(x, y, z);
        // A null owner leaves the maid untamed. The tests use this for wild maids.
        if (owner != null) {
            maid.tame(owner);
        }
        level.addFreshEntity(maid);
        return maid;
    }
}
