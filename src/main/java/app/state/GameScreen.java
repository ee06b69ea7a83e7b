/*
 * Holds the table seats and the hall message queue that GameHost keeps in GameState.screen. Room
 * replies fill the seat arrays, and heartbeat replies append messages, which callers read with
 * pollMessage and then drop with removeMessage.
 */
package app.state;

import java.util.Vector;

import app.state.model.PlayerInfo;

// 大厅的游戏桌状态: 座位和大厅消息队列
public class GameScreen {
    // 偶数座位在左边, 奇数座位在右边, 下标为 座位/2
    public PlayerInfo[] leftSeats = new PlayerInfo[GameState.maxRoomSize];
    public PlayerInfo[] rightSeats = new PlayerInfo[GameState.maxRoomSize];
    Vector messages = new Vector(); // 大厅消息队列

    // 座位上的玩家(空座位为null)
    public PlayerInfo seat(int seat) {
        // Seat 5 maps to rightSeats[2] and seat 4 to leftSeats[2]; since both arrays hold
        // maxRoomSize entries, a seat of 2 * maxRoomSize or more throws
        // ArrayIndexOutOfBoundsException.
        return seat % 2 == 0 ? leftSeats[seat / 2] : rightSeats[seat / 2];
    }

    // 设置座位的举手状态
    public void setSeatReady(int seat, boolean ready) {
        PlayerInfo player = seat(seat);
        if (player != null) {
            player.handRaised = ready;
        }
    }

    // 清空座位
    public void clearSeat(int seat) {
        if (seat % 2 == 0) {
            leftSeats[seat / 2] = null;
        } else {
            rightSeats[seat / 2] = null;
        }
    }

    // 追加大厅消息, 最多保留 GameState.maxMessages 条
    public void addMessage(ChatMessage message) {
        // Once the queue is full, new messages are dropped; older ones are not replaced.
        if (messages.size() < GameState.maxMessages) {
            messages.addElement(message);
        }
    }

    // 第一条消息(无消息时为null)
    public ChatMessage pollMessage() {
        // Only peeks, so the caller must call removeMessage to move on to the next message.
        return messages.isEmpty() ? null : (ChatMessage) messages.firstElement();
    }

    // 删除第一条消息
    public void removeMessage() {
        if (!messages.isEmpty()) {
            messages.removeElementAt(0);
        }
    }
}
