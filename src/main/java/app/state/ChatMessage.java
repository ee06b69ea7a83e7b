package app.state;

// 大厅消息
public class ChatMessage {
    public String sender = ""; // 发送者
    public String text = ""; // 消息内容
}
