package unnamed;

/**
 * The game's text tables.
 */
public final class Texts {
    // Names of every code the battle shows: bonus codes 0..40, items 41..52, scoring codes 53..61
    // and the special results 81..84.
    public static String[] actions = new String[85];
    // The generals' names, and their courtesy names at the same index.
    public static String[] labels = new String[]{"刘备", "关羽", "张飞", "赵云", "曹操"};
    public static String[] prefixes = new String[]{"玄德", "云长", "翼德", "子龙", "孟德"};
    // Tables of the world-map routines, which no scene reaches.
    public static String[] names = new String[0];
    public static String[] titles = new String[0];
    public static String[] tags = new String[0];
    public static String[][] messages = new String[95][];

    static {
        String[] bonus = new String[]{"起手刻", "连环刻", "双龙会", "聚气", "天时", "地利"};
        String[] items = new String[]{"洞察", "换牌", "流局令", "定身", "奇袭", "聚宝", "明察", "偷天", "大换牌", "护身", "封印", "天运"};
        String[] scores = new String[]{"胡牌", "自摸", "门前清", "断幺九", "碰碰胡", "混一色", "清一色", "七对", "字一色"};
        for (int i = 0; i < actions.length; ++i) {
            actions[i] = i < bonus.length ? bonus[i] : "";
        }
        for (int i = 0; i < items.length; ++i) {
            actions[41 + i] = items[i];
        }
        for (int i = 0; i < scores.length; ++i) {
            actions[53 + i] = scores[i];
        }
        actions[81] = "天胡";
        actions[82] = "地胡";
        actions[83] = "听牌";
        actions[84] = "奇袭";
        for (int i = 0; i < messages.length; ++i) {
            messages[i] = new String[]{""};
        }
        messages[0] = new String[]{"正在载入", "请稍候"};
        messages[1] = new String[]{"是否发动技能？", "跳过"};
        messages[87] = new String[]{"群雄皆败，天下归一！"};
    }
}
