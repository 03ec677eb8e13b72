/*
 * Builds an enemy team from a team id. The constructor reads the team's level from Game.teamTable,
 * and load() reads the team's unit id list from the packed Game.teamData buffer. load() then turns
 * each id into its own EnemyUnit cloned from a loaded prototype. load() has to run before units or
 * unitIds are read.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/*
 * 敌军类
 */
public class EnemyTeam extends Army {

    // #region 方法区
    public EnemyTeam(int id) {
        // Level is read before the id is checked. An id at or past the last teamOffsets entry is
        // only reported on the console and on screen, and teamId keeps the value given.
        teamId = (short) id;
        level = Game.teamTable[teamId][0];
        if (teamId >= UnitDataTable.teamOffsets.length - 1) {
            System.err.println("没有这个怪物队伍吧,是不是没有更新index.txt啊,强制转换为0队~");
            GameMenus.showMessage("策划又写错敌队号了 " + teamId);
        }
    }

    public String toString() {
        return "敌方队伍" + teamId;
    }

    public void load() {
        ByteArrayInputStream bais = new ByteArrayInputStream(Game.teamData);
        DataInputStream in = new DataInputStream(bais);
        try {
            // The record starts at teamOffsets[teamId] and holds, in order, a team id that
            // overwrites the field, a count, and that many unit ids.
            in.skip(UnitDataTable.teamOffsets[teamId]);
            teamId = in.readShort();
            short count = in.readShort();
            unitIds = new short[count];
            for (int i = 0; i < count; i++)
                unitIds[i] = in.readShort();
            units = new Combatant[unitIds.length];
            in.close();
            in = null;
        } catch (IOException e) {
        }

        EnemyUnit[] prototypes = Game.loadEnemyUnits(GameUtils.sortShorts(unitIds, true));
        for (int i = 0; i < unitIds.length; i++) {
            // prototypes is indexed by unit id, not by slot, so a repeated id gives several
            // separate EnemyUnits built from one prototype.
            units[i] = new EnemyUnit(prototypes[unitIds[i]]);
            units[i].refreshStats();
        }

        GameUtils.clearArray(prototypes);
        prototypes = null;
    }

    public Combatant pickUnit(int flags) {
        return null;
    }

    // #endregion
}
