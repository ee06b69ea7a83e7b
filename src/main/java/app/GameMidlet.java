/*
 * Starts the app by reading the user name, password and proxy URL from application properties,
 * keeping the GameState values when a property is unset. It then creates and shows the GameHost
 * canvas and sends the login request, code 1. Later starts only resume the connection, while pause
 * and destroy pause the connection or stop the host.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import GPieUI.GameHost;
import app.state.GameState;

// 游戏MIDlet: 读取应用属性, 创建画布并登陆
public class GameMidlet extends MIDlet {
    GameHost host = null; // 游戏画布

    protected void startApp() {
        if (host != null) { // 暂停后恢复连接
            host.connection.resume();
            return;
        }
        GameState.userName = property("User-Name", GameState.userName); // 用户名
        GameState.password = property("Password", GameState.password); // 密码
        GameState.proxyUrl = property("Proxy-Url", GameState.proxyUrl); // 代理地址
        host = new GameHost(this);
        Display.getDisplay(this).setCurrent(host);
        host.connection.send((byte) 1); // 登陆
    }

    protected void pauseApp() {
        host.connection.pause();
    }

    protected void destroyApp(boolean unconditional) {
        host.stop();
    }

    // 应用属性(JAD属性), 未设置时为默认值
    private String property(String key, String value) {
        String setting = getAppProperty(key);
        return setting == null ? value : setting;
    }
}
