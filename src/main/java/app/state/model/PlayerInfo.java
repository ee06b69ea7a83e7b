package app.state.model;

// 玩家信息(当前用户和游戏桌上的座位)
public class PlayerInfo {
    public String nickname = ""; // 昵称
    public int rank = 0; // 排名
    public int level = 0; // 等级
    public byte headIndex = 0; // 头像索引
    public boolean handRaised = false; // 是否举手
    public int gold = 0; // 金币
    public int experience = 0; // 经验
}
