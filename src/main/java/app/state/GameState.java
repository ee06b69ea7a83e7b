/*
 * Holds the program-wide state as static fields: screen and timing constants, server and proxy
 * addresses, the signed-in user's data, request bookkeeping, the reply queue and loaded images.
 * RequestSender reads user, room and table fields to build request URLs. It writes replies into
 * messageTexts and messageCodes and failures into errorMessage, netState and errorCode.
 * RequestWorker sets statusText, requestPending and requestStartMs.
 */
package app.state;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import app.state.model.PlayerInfo;
import app.state.model.RoomInfo;

public class GameState {
    // 屏幕信息
    public static int screenHeight = 208; // 画布高度
    public static int screenWidth = 176; // 画布宽度
    public static int maxRoomSize = 100; // 游戏房间最大个数
    // 全局常量
    public static String[] emoticonCodes = { "/:0", "/:1", "/:2", "/:3", "/:4", "/:5", "/:6", "/:7", "/:8", "/:9" }; // 表情对应的字符串
    public static String[] presetNames = { "aa", "bb", "你妈B" }; // 预设字符串
    /**
     * Nine colours written as 0xRRGGBB values.
     */
    public static int[] colorTable = { 0xf7091f, 0xe617d0, 0x7411c0, 0x1c2da5, 0x3d99a7, 0x35bb64, 0x73ce23, 0xcecc23,
            0xdd713d }; // 颜色

    public static int barHeight = 50; // 图片条高度
    public static int tickInterval = 10; // 时钟间隔
    public static int pageSize = 10; // 分页条最大页数
    public static int maxMessages = 10; // 显示的消息最大条数
    public static int listLimit = 50; // 列表页面最大条数
    /**
     * 1000 × 30 × 2 = 60000 ms, one minute.
     */
    public static long requestTimeoutMs = 1000 * 30 * 2; // 发出请求到响应的最大等待时间(毫秒数)
    public static int frameDelay = 20; // 一帧的持续时间(毫秒)
    // 服务器地址
    public static String serverUrl = "http://game.example:8888/gserver/";
    /**
     * Used only under MIDP-2.0, with the request path appended; the real host goes in the
     * X-Online-Host header.
     */
    public static String proxyUrl = "http://10.0.0.172:80"; // MIDP-2.0下的代理网关地址
    /**
     * Sent in the login request behind its unpadded length.
     */
    public static String clientVersion = "0.2.0"; // 客户端版本

    // 初始数据
    public static byte layoutMode = 4; // 当前选择的布局方式
    public static byte difficulty = 10; // 当前选择的难度
    // 声音和音乐
    public static byte soundVolume = 55;
    public static byte roomPollTicks = 60; // 举手前查询房间状态的间隔(时钟滴答数)
    // 其它初始数据
    public static byte hintCount = 30; // 提示次数
    public static byte listHeight = 70; // 行间距
    public static byte recordSendTicks = 30; // 对局中发送进度记录的间隔(时钟滴答数)

    /**
     * Shared source for the check value and random digits of in-game requests.
     */
    public static Random random = new Random();
    public static String lastMessage = ""; // 最后一条消息
    public static byte stateCode;
    public static Font font;

    public static String hallMessage = null; // 正在滚动显示的大厅消息(无则为null)
    public static int hallMessageShown = 0; // 大厅消息已显示的字符数
    public static int hallMessageOffset = 0; // 大厅消息显示完后的滚动位移
    public static int hallScrollLimit = 206; // 大厅消息滚动位移的上限(减去17)
    /**
     * RequestSender sets 13 when a request fails; the value is -1 until then.
     */
    public static byte errorCode = -1; // 当前错误编号
    public static String serverNotice = ""; // 服务器通知("-1"为无)
    public static String statusText = ""; // 当前网络请求状态文字
    public static String errorMessage = ""; // 当前错误文字
    /**
     * Set to 1 by RequestSender on a failed request.
     */
    public static byte netState = -1; // 网络状态
    /**
     * Sent as a padded field in the login request.
     */
    public static byte loginState = 0; // 登录状态
    public static String roomName = ""; // 当前房间名称
    public static String tableName = ""; // 当前游戏名称
    /**
     * seatIndex goes into room requests and tableId into table entry requests, each as a padded
     * field.
     */
    public static byte seatIndex = -1; // 用户当前位置
    public static int tableId = -1; // 当前游戏编号id
    /**
     * Both texts are sent behind their padded length.
     */
    public static String bugleText = ""; // 小喇叭文字
    public static String talkText = ""; // 聊天文字
    /**
     * Appended once to code-28 requests, then reset to an empty string.
     */
    public static String pendingParam = ""; // 待发送的附加参数
    public static Vector opponentRecords = new Vector(); // 收到的对手记录

    /**
     * Parallel with messageCodes: the same index pairs a reply text with its request code, kept as
     * a decimal string.
     */
    public static Vector messageTexts = new Vector(); // 消息数据
    public static Vector messageCodes = new Vector(); // 消息对应的请求码
    public static byte pieceTypes = 28; // 棋子种类数
    public static boolean onlinePlay = true; // 联网对战(收发消息和道具)
    public static boolean matchBegins = false; // 新一局开始

    public static byte matchState = 0; // 对局状态(0为对局中)

    public static byte roomIndex = -1; // 当前房间索引
    public static RoomInfo[] rooms = null;
    public static int rowCount = 10; // 列表条数
    public static int selectedIndex = 0;

    public static GameScreen screen = null;
    public static ChatSession session = null;
    public static String userName = ""; // 用户名
    public static String password = ""; // 密码
    /**
     * Length-prefixed in every request URL except registration and login.
     */
    public static String userId = ""; // 用户ID
    public static int scrollOffset; // 自动滚动的位移值
    public static int tickCount; // 时钟滴答值
    public static PlayerInfo user = new PlayerInfo(); // 当前登陆用户
    public static String[] userLines = null; // 大厅显示的用户信息
    public static String levelName = ""; // 当前等级名称
    public static byte gameStage = 0; // 当前游戏阶段

    // 图片资源
    public static Image iconImage; // 图标
    public static Image bgImage; // 背景
    public static Image buttonImage; // 按钮
    public static Image cardImage; // 牌
    public static Image bubbleImage; // 气泡框
    public static Image frameImage; // 边框
    public static Image tileImage;
    public static Image spriteImage;
    public static Image arrowImage; // 箭头
    public static Image headImage; // 头像
    public static Image bugleImage; // 小喇叭
    public static Image smallButtonImage; // 小按钮
    // 状态标志
    public static boolean isLoading = false;
    public static byte loadState = 0;
    // 其它
    public static String[] messageLines = null; // 消息集合
    public static boolean running = true; // 当前运行状态
    /**
     * Set by RequestWorker.markActive, together with requestPending, which markInactive clears
     * after each POST.
     */
    public static long requestStartMs = 0; // 最近一次请求开始的时间
    public static boolean requestPending = false; // 是否有请求正在进行

    public static byte[] cacheBytes = null;
    public static byte fadeLevel = 1; // 渐变程度
}
