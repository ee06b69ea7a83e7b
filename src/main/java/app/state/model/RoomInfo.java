package app.state.model;

// 游戏房间信息(GameState.rooms 的元素类型)
public class RoomInfo {
}
