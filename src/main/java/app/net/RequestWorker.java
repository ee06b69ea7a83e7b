/*
 * Runs one background thread that takes request codes from a small queue and hands each to a
 * RequestSender, one at a time. send adds codes under the object's lock and takeNext removes them
 * from the front under the same lock. run loops, sleeping 20 ms whenever it is paused or the queue
 * is empty. getInstance keeps one shared worker, and shutdown ends the loop and drops the queue,
 * sender and instance.
 */
package app.net;

import GPieUI.GameHost;

import app.state.GameState;

import java.util.Vector;

public class RequestWorker implements Runnable {
    /**
     * Cleared only by shutdown; run exits once its current pass finishes.
     */
    volatile boolean running = true; // 当前运行状态
    /**
     * pause and resume toggle this; while it is false, queued codes stay where they are.
     */
    volatile boolean active = true; // 当前是否激活
    static RequestWorker instance = null; // 对象实例

    Thread thread; // 线程对象
    RequestSender sender; // 发送对象
    Vector queue; // 要发送的消息请求队列
    /**
     * Code now being sent; RequestSender.send reads it to tag the reply.
     */
    public byte lastCode;

    GameHost ui; // 界面对象

    public RequestWorker(GameHost ui) {
        this.ui = ui; // 界面对象
        this.thread = new Thread(this); // 创建线程
        this.sender = new RequestSender(this); // 创建发送者
        this.queue = new Vector(); // 创建请求队列
        // The thread starts last, after sender and queue exist, since run uses both.
        this.thread.start(); // 启动线程
    }

    public static RequestWorker getInstance(GameHost ui) {
        if (instance == null) // 创建单例实例
            instance = new RequestWorker(ui);
        return instance; // 返回实例
    }

    // 恢复激活并等待请求
    public void resume() {
        active = true;
    }

    // 暂停激活
    public void pause() {
        active = false;
    }

    // 停止等待请求和资源释放
    public void shutdown() {
        active = false;
        running = false;
        sender = null;
        queue = null;
        instance = null;
    }

    // 清除消息请求
    public synchronized void reset() {
        if (queue == null)
            return; // 未初始化过
        queue.removeAllElements(); // 删除所有元素
    }

    // 追加请求到队列
    public synchronized void send(byte param) {
        // At most three codes wait, and a code equal to the last queued one is ignored: with 5 and
        // 6 queued, send(6) does nothing, send(5) fills the queue, and later calls are dropped
        // until one is taken.
        if (queue == null || queue.size() >= 3)
            return;
        // 请求去重
        if (queue.size() > 0) {
            String code = String.valueOf(param);
            if (!((String) queue.elementAt(queue.size() - 1)).equals(code)) {
                queue.addElement(String.valueOf(param)); // 添加到队列
            }
        } else {
            queue.addElement(String.valueOf(param)); // 直接添加(空队列)
        }
    }

    // 线程主循环
    public void run() {
        while (running) {
            if (!active) { // 暂停时等待
                try {
                    Thread.sleep(20);
                } catch (Exception ex) {}
                continue;
            }
            // 从队列中取出下一个请求
            lastCode = takeNext(); // 获取请求项
            if (lastCode == -1) { // 队列为空(或已停止)
                try {
                    Thread.sleep(20);
                } catch (Exception ex) {
                }
                continue;
            }
            updateStatus(lastCode);
            // 发送当前请求
            sender.send(lastCode);
        }
    }

    // 从队列头部取出请求
    private synchronized byte takeNext() {
        byte code = -1; // 默认请求码
        if (queue == null || queue.size() <= 0) {
            return code; // 队列为空
        }
        // Codes are kept as decimal strings and parsed back to a byte here.
        code = (byte) Integer.parseInt((String) queue.firstElement()); // 取出第一个请求
        queue.removeElementAt(0); // 删除已取项
        return code;
    }

    // 根据请求码更新状态文本
    public void updateStatus(byte code) {
        // Codes without a case leave the previous status text in place.
        switch (code) {
            case 0: // 注册请求
                GameState.statusText = "注册新用户";
                break;
            case 1: // 登陆请求
                GameState.statusText = "正在登陆";
                break;
            case 3: // 游戏服务器请求
                GameState.statusText = "进入大厅";
                break;
            case 4: // 游戏服务器请求
                GameState.statusText = "进入大厅";
                break;
            case 5: // 房间请求
                GameState.statusText = "进入房间";
                break;
            case 19: // 聊天室请求
                GameState.statusText = "进入聊天室";
                break;
            case 23: // 财富排行榜请求
                GameState.statusText = "进入财富排行榜";
                break;
            case 24: // 积分排行榜请求
                GameState.statusText = "进入积分排行榜";
                break;
        }
    }

    // 标记请求开始并记录时间
    public void markActive() {
        GameState.requestPending = true;
        GameState.requestStartMs = System.currentTimeMillis();
    }

    // 标记请求结束
    public void markInactive() {
        GameState.requestPending = false;
    }
}
