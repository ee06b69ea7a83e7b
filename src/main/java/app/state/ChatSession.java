package app.state;

// 聊天会话(GameState.session 的类型)
public class ChatSession {
}
