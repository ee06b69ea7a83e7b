/*
 * Turns a numeric request code into a server URL, sends it as an HTTP POST and queues the decoded
 * reply for the rest of the program. send picks a builder through buildUrl. post then uses
 * parseUrl to split that URL into the host, path and query fields, opens the connection either
 * through GameState.proxyUrl or directly, and reads the reply up to its first zero byte. The
 * builders take their field values from GameState, and each reply text lands in
 * GameState.messageTexts with its code in GameState.messageCodes. host, path, query and response
 * are instance fields shared between these steps, so calls must not overlap; RequestWorker makes
 * them from its single thread.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.state.GameState;

import util.GraphicsUtil;

public class RequestSender {
    /**
     * Holds the full URL after buildUrl returns, then parseUrl cuts it down to the path alone,
     * starting with a slash and without the query.
     */
    String path; // 当前请求路径
    /**
     * Host part, port included, found between the scheme prefix and the third slash; it serves as
     * the direct connection target and as the X-Online-Host header value.
     */
    String host = ""; // 当前请求主机地址
    /**
     * Last reply text; set to null when post failed.
     */
    String response; // 当前响应文本
    /**
     * Supplies lastCode and the markActive and markInactive calls placed around each POST.
     */
    RequestWorker worker; // 请求工作者
    /**
     * Everything after the question mark, written as the POST body; empty when the URL has no
     * question mark.
     */
    String query; // 当前请求参数
    /**
     * Read from the microedition.profiles system property; only the exact value MIDP-2.0 selects
     * the proxy route in post.
     */
    String profile; // MIDP配置

    public RequestSender(RequestWorker worker) {
        this.query = ""; // 初始化请求参数
        this.profile = ""; // 初始化配置
        this.worker = worker; // 请求工作者
        profile = System.getProperty("microedition.profiles"); // 获取MIDP配置
    }
    // 发送
    public void send(byte code) {
        String errorType = "消息组织错误";
        // Request codes without a case in buildUrl give an empty URL; parseUrl then finds no slash
        // and throws, which ends in the catch block below.
        path = buildUrl(code); // 构建当前请求路径
        try {
            errorType = "网络传输错误";
            // GameState.requestPending stays true for as long as the blocking POST runs.
            worker.markActive(); // 标记请求开始
            // post returns null on any failure; the equals call below then throws and control
            // moves to the catch block, which also clears the pending flag.
            response = post(path); // 发送并获取响应数据
            worker.markInactive(); // 标记请求结束
            if (!response.equals("")) {
                response = response.trim(); // 去除多余空白
                // worker.lastCode is the code the worker loop just took off its queue and passed
                // in here, so the reply is stored under the request that produced it.
                this.addMessage(response, worker.lastCode); // 将消息数据追加到队列
            }
            return;
        } catch (Exception ex) {
            // Failures go to the shared error fields rather than to the caller: netState becomes 1
            // and errorCode 13, and the message joins errorType with the reply text.
            GameState.errorMessage = errorType + response; // 设置错误消息
            worker.markInactive(); // 标记请求结束
            GameState.netState = 1;
            GameState.errorCode = 13; // 错误编号
            return;
        }
    }
    // 构建url
    private String buildUrl(byte type) {
        String url = "";
        switch (type) {
            case 0: // 注册用户
                url = buildRegisterUrl();
                break;
            case 1: // 用户登录
                url = buildLoginUrl();
                break;
            case 3: // 游戏服务器列表
                url = buildServerListUrl();
                break;
            case 4: // 游戏服务器
                url = buildGameServerUrl();
                break;
            case 5: // 房间信息
                url = buildRoomUrl();
                break;
            case 6: // 进入游戏桌
                url = buildTableUrl();
                break;
            case 8: // 游戏桌状态
                url = buildTableStatusUrl();
                break;
            case 17: // 游戏桌信息
                url = buildTableInfoUrl();
                break;
            case 18: // 游戏桌请求
                url = buildSeatUrl();
                break;
            case 20: // 小喇叭
                url = buildBugleUrl();
                break;
            case 19: // 进入聊天室
                url = buildTalkRoomUrl();
                break;
            case 22: // 更新聊天室数据
                url = buildUpdateTalkRoomUrl();
                break;
            case 21: // 发送聊天消息
                url = buildAddTalkMessageUrl();
                break;
            case 23: // 财富排行榜
                url = buildFortuneListUrl();
                break;
            case 24: // 等级排行榜
                url = buildLevelListUrl();
                break;
            case 25: // 心跳检查
                url = buildAliveUrl();
                break;
            case 26:
            case 27:
            case 28:
            case 29:
                // Codes 26 to 29 share one builder, which picks the command digit from the code.
                url = buildInGameUrl(type);
                break;
        }
        return url;
    }
    // 发送请求
    private String post(String url) {
        String result = ""; // 响应结果文本
        HttpConnection connection = null; // HTTP连接对象
        DataOutputStream out = null; // HTTP数据输出流
        DataInputStream in = null; // HTTP数据输入流
        int responseCode; // HTTP响应码
        parseUrl(url); // 解析URL得到主机、路径、参数
        try {
            int size = query.getBytes("iso-8859-1").length; // 计算查询参数字节数
            // Under MIDP-2.0 the request goes to the proxy with the real host in the X-Online-Host
            // header; any other profile connects straight to the parsed host.
            if (profile.equals("MIDP-2.0")) { // MIDP2.0配置(经代理)
                connection = (HttpConnection) Connector.open(GameState.proxyUrl + path, Connector.READ_WRITE, true);
                connection.setRequestProperty("X-Online-Host", host);
            } else { // 其他配置(直连)
                connection = (HttpConnection) Connector.open("http://" + host + path, Connector.READ_WRITE, true);
            }
            connection.setRequestMethod("POST");
            out = connection.openDataOutputStream(); // 打开连接的输出流
            // writeUTF sends a two-byte length followed by the query in modified UTF-8, so the
            // body is that framed string, not form-encoded text.
            out.writeUTF(query); // 写入请求参数
            out.flush(); // 强制刷新数据
            // Closing the output ends the request body before getResponseCode waits for the reply.
            if (out != null) { // 关闭输出流
                out.close();
            }
            responseCode = connection.getResponseCode(); // 获取HTTP响应码
            // Non-200 replies return null just like exceptions, so send cannot tell the two apart.
            if (responseCode != HttpConnection.HTTP_OK) { // 处理非200响应
                if (in != null) { // 关闭输入流
                    in.close();
                }
                if (out != null) { // 关闭输出流
                    out.close();
                }
                if (connection != null) { // 关闭连接
                    connection.close();
                }
                return null; // 处理异常返回
            }
            in = connection.openDataInputStream(); // 打开连接的输入流
        } catch (Exception ex) {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ignored) {
            }
            return null;
        }
        byte[] data = new byte[1024]; // 数据缓冲区
        int length = 0; // 有效数据长度
        try {
            ByteArrayOutputStream received = new ByteArrayOutputStream(); // 已读取的响应数据
            int count; // 本次读取的字节数
            // Reads in 1024-byte chunks until end of stream and collects them, so replies longer
            // than the buffer are kept whole.
            while ((count = in.read(data)) != -1) { // 读取HTTP响应直到结束
                received.write(data, 0, count);
            }
            data = received.toByteArray(); // 完整的响应数据
            // Only bytes before the first zero count as text: for a five-byte reply whose third
            // byte is zero, length stops at 2 and only the first two bytes are decoded; with no
            // zero byte the whole reply is used.
            for (length = 0; length < data.length; length++) { // 查找第一个0字节
                if (data[length] == 0) {
                    break; // 找到0字节(数据结束)
                }
            }
            byte[] temp = new byte[length]; // 有效数据
            for (int i = 0; i < length; i++) { // 复制有效数据
                temp[i] = data[i];
            }
            String text = new String(temp, "UTF-8"); // UTF-8编码转字符串
            data = null; // 清空原始缓冲区
            temp = null; // 释放临时数组
            if (in != null) { // 释放输入流
                in.close();
                in = null;
            }
            if (connection != null) { // 释放连接对象
                connection.close();
                connection = null;
            }
            return text; // 返回响应字符串
        } catch (Exception ex) {
            try { // 异常时关闭所有资源
                if (in != null) { // 释放输入流
                    in.close();
                }
                if (out != null) { // 释放输出流
                    out.close();
                }
                if (connection != null) { // 释放连接对象
                    connection.close();
                }
            } catch (Exception ignored) {
            }
            return null; // 异常时返回空
        }
    }

    // 构建注册URL
    private String buildRegisterUrl() { // 注册新用户
        // Builds m from length-prefixed fields: each string follows its length passed through
        // GraphicsUtil.pad with width 2, rank is padded the same way, level is appended as plain
        // digits and command number 0 comes last.
        String url = GameState.serverUrl + "register"; // url
        return url + "?m=" + GraphicsUtil.pad(GameState.userName.length(), 2) + // 用户名长度
                GameState.userName + // 用户名
                GraphicsUtil.pad(GameState.user.nickname.length(), 2) + // 昵称长度
                GameState.user.nickname + // 用户昵称
                GraphicsUtil.pad(GameState.password.length(), 2) + // 密码长度
                GameState.password + // 密码
                GraphicsUtil.pad(GameState.user.rank, 2) + // rank
                String.valueOf(GameState.user.level) + // level
                GraphicsUtil.pad(0, 2); // 指令码
    }

    // 构建登陆URL
    private String buildLoginUrl() { // 用户登陆
        // Same layout as registration with the login state added; the client version length is
        // appended unpadded ahead of the version itself, and command number 1 closes the value.
        String url = GameState.serverUrl + "login"; // url
        return url + "?m=" + GraphicsUtil.pad(GameState.userName.length(), 2) + // 用户名长度
                GameState.userName + // 用户名
                GraphicsUtil.pad(GameState.password.length(), 2) + // 密码长度
                GameState.password + // 密码
                GraphicsUtil.pad(GameState.loginState, 2) + // 登录状态
                GameState.clientVersion.length() + // 客户端版本长度
                GameState.clientVersion + // 版本
                GraphicsUtil.pad(1, 2); // 指令码
    }

    // 构建服务器列表URL
    private String buildServerListUrl() { // 服务器列表
        String url = GameState.serverUrl + "xgameserver"; // url
        // Server list and game server requests go to the same xgameserver endpoint and differ only
        // in the command number, 2 here and 3 in buildGameServerUrl.
        return url + "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id
                GameState.userId + // id
                GraphicsUtil.pad(2, 2); // 指令码
    }

    // 构建游戏服务器URL
    private String buildGameServerUrl() { // 游戏服务器
        String url = GameState.serverUrl + "xgameserver"; // URL
        return url + "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id
                GameState.userId + // id
                GraphicsUtil.pad(3, 2); // 指令码
    }

    // 构建房间URL
    private String buildRoomUrl() { // 房间
        String url = GameState.serverUrl + "xgameroom"; // url
        // Adds the current seat index as a padded field before command number 4.
        return url + "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id
                GameState.userId + // id
                GraphicsUtil.pad(GameState.seatIndex, 2) + // 位置
                GraphicsUtil.pad(4, 2); // 指令码
    }

    // 构建空URL
    private String buildEmptyUrl() { // 空
        return ""; // 空
    }

    // 构建游戏桌URL
    private String buildTableUrl() { // 游戏
        String url = GameState.serverUrl + "xgametable"; // url
        // Adds GameState.tableId as a padded field before command number 5.
        return url + "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id
                GameState.userId + // id
                GraphicsUtil.pad(GameState.tableId, 2) + // table id
                GraphicsUtil.pad(5, 2); // 指令码
    }

    // 构建游戏桌信息URL
    private String buildTableInfoUrl() { // table info
        String url = GameState.serverUrl + "xgametable"; // url
        // Table info, status and seat requests share the xgametable endpoint with buildTableUrl
        // and carry only the user ID and a command number: 7, 6 and 8.
        return url + "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id
                GameState.userId + // id
                GraphicsUtil.pad(7, 2); // 指令码
    }

    // 构建游戏桌状态URL
    private String buildTableStatusUrl() { // table status
        String url = GameState.serverUrl + "xgametable"; // url
        return url + "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id
                GameState.userId + // id
                GraphicsUtil.pad(6, 2); // 指令码
    }

    // 构建游戏桌请求URL
    private String buildSeatUrl() {
        String url = GameState.serverUrl + "xgametable"; // url
        return url + "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id
                GameState.userId + // id
                GraphicsUtil.pad(8, 2); // 指令码
    }

    // 构建小喇叭URL
    private String buildBugleUrl() { // 小喇叭广播
        String url = GameState.serverUrl + "xgamebugle"; // url
        // Unlike most builders, the broadcast text comes first and the value ends with the user
        // ID, with no command number.
        return url + "?m=" + GraphicsUtil.pad(GameState.bugleText.length(), 2) + // 长度
                GameState.bugleText + // 广播消息
                GraphicsUtil.pad(GameState.userId.length(), 2) + // id长度
                GameState.userId; // id
    }

    // 构建进入聊天室URL
    private String buildTalkRoomUrl() { // 聊天室
        String url = GameState.serverUrl + "entertalkroom"; // url
        return url + "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id
                GameState.userId + // id
                GraphicsUtil.pad(9, 2); // 指令码
    }

    // 构建添加聊天URL
    private String buildAddTalkMessageUrl() { // 添加聊天消息
        String url = GameState.serverUrl + "addtalkroommessage"; // url
        // The message text follows the user ID, each behind its padded length, then command number
        // 11.
        return url + "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id
                GameState.userId + // id
                GraphicsUtil.pad(GameState.talkText.length(), 2) + // 消息长度
                GameState.talkText + // message
                GraphicsUtil.pad(11, 2); // 指令码
    }

    // 构造更新聊天室URL
    private String buildUpdateTalkRoomUrl() {
        String url = GameState.serverUrl + "updatetalkroom"; // url
        return url + "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id
                GameState.userId + // id
                GraphicsUtil.pad(10, 2); // 指令码
    }

    // 构建财富排行榜URL
    private String buildFortuneListUrl() { // 财富排行榜
        String url = GameState.serverUrl + "cfortunelist"; // url
        return url + "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id
                GameState.userId + // id
                GraphicsUtil.pad(15, 2); // 指令码
    }

    // 构建等级排行榜URL
    private String buildLevelListUrl() { // 等级排行榜
        String url = GameState.serverUrl + "clevellist"; // url
        return url + "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id
                GameState.userId + // id
                GraphicsUtil.pad(14, 2); // 指令码
    }

    // 构建心跳URL
    private String buildAliveUrl() { // 心跳
        String url = GameState.serverUrl + "bealive";
        // The keep-alive value holds only the length-prefixed user ID.
        return url + "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id
                GameState.userId; // id
    }

    // 构建游戏内请求URL
    private String buildInGameUrl(byte type) {
        // The check value is a two-digit number times 53: if the two draws give 3 and 4, digits
        // becomes 5, the number is 54 and check is 2862.
        String digits = "" + (GraphicsUtil.randomInt(GameState.random, 8) + 2); // 随机首位
        int check = Integer.parseInt(digits + GraphicsUtil.randomInt(GameState.random, 10)) * 53; // 乘以53后的数值
        String url = GameState.serverUrl + "xingame"; // url
        // One draw plus one, then four more draws appended as text; draws 2, 0, 7, 1, 9 give
        // 30719.
        String randomDigits = "" + (GraphicsUtil.randomInt(GameState.random, 9) + 1); // 随机首位
        for (byte i = 0; i < 4; i++) { // 追加4个随机数
            randomDigits = randomDigits + GraphicsUtil.randomInt(GameState.random, 10);
        }
        switch (type) {
            case 26:
                // The left side is already a String, so check, the command digit and randomDigits
                // are appended as text, not summed: check 2862, digit 5 and 30719 follow the user
                // ID as 2862530719.
                url = url + // url
                        "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id 长度
                        GameState.userId + // id
                        check + // 随机校验值
                        5 + // 指令码
                        randomDigits; // 随机数
                break;
            case 27:
                url = url + // url
                        "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id 长度
                        GameState.userId + // id
                        check + // 随机校验值
                        2 + // 指令码
                        randomDigits; // 随机数
                break;
            case 28:
                url = url + // url
                        "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id 长度
                        GameState.userId + // id
                        check + // 随机校验值
                        7 + // 指令码
                        randomDigits; // 随机数
                // The extra parameter is appended once and then cleared to an empty string, so
                // later code-28 requests add nothing until it is set again.
                if (GameState.pendingParam != null) {
                    url = url + // url
                            GameState.pendingParam; // 附加参数
                    GameState.pendingParam = "";
                }
                break;
            case 29:
                url = url + // url
                        "?m=" + GraphicsUtil.pad(GameState.userId.length(), 2) + // id 长度
                        GameState.userId + // id
                        check + // 随机校验值
                        9 + // 指令码
                        randomDigits; // 随机数
                break;
        }
        return url;
    }

    // 解析URL
    private void parseUrl(String url) {
        // Splits an absolute URL whose scheme prefix is seven characters long: the first two
        // slashes belong to the scheme and the third ends the host, so host is everything between
        // the prefix and that slash.
        int from = 0; // 查找起始位置
        int end = -1; // 斜杠位置
        int count = 0; // 分隔符计数器
        // The loop stops at the third slash; with fewer slashes end comes back as -1 and the
        // substring call below throws.
        while ((end = url.indexOf("/", from)) != -1) { // 查找斜杠
            from = end + 1;
            count++;
            if (count == 3) { // 找到第三个斜杠
                break;
            }
        }
        host = url.substring(7, end); // 提取主机地址(不包括"http://"前缀)
        // path keeps a leading slash, and if it has a question mark, everything from that mark
        // onward moves into query.
        path = "/" + url.substring(end + 1); // 提取请求路径(带前导斜杠)
        int queryIdx = path.indexOf("?", 0); // 查找查询参数起始位置
        if (queryIdx == -1) { // 无查询参数
            query = "";
        } else {
            query = path.substring(queryIdx + 1); // 提取HTTP参数部分
            path = path.substring(0, queryIdx); // 截取路径前部分
        }
    }

    // 追加消息到消息队列
    // content 消息内容
    // code 消息对应的请求码
    public void addMessage(String content, byte code) {
        // Empty replies and negative codes are dropped without error.
        if (content.equals("") || code < 0) {
            return; // 无效消息
        }
        // Texts and codes go into two parallel vectors in the same step, so one index pairs a
        // reply with its request code, kept as a decimal string.
        GameState.messageTexts.addElement(content); // 消息内容
        GameState.messageCodes.addElement(String.valueOf(code)); // 请求码
    }
}
