package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 音频播放类
 * 封装J2ME MIDP的Player，支持midi/wav格式
 */
public class SoundPlayer extends Thread {
	public Player player; // 声音播放对象
	VolumeControl volumeControl; // 音量控制
	public boolean paused = false;
	public boolean loopPending = true; // 循环次数为1，尚未设置为循环

	/** 构造加载声音，type=midi加载midi，否则加载wav */
	public SoundPlayer(String path, String type) {
		try {
			player = createPlayer(path, type);
			volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			applyVolume();
		} catch (Exception e) {
		    GameMain.logException(e);}
	}

	/** 声音初始化，工厂方法，创建Player对象 */
	private Player createPlayer(String path, String type) {
		Player p = null;
		try {
			InputStream is = this.getClass().getResourceAsStream(path);// 将包资源放入流中
			if (type.equals("midi")) {
				p = Manager.createPlayer(is, "audio/midi"); // 创建midi播放器
			} else {
				p = Manager.createPlayer(is, "audio/x-wav");
			}
			p.realize(); // 分配资源
		} catch (MediaException e) {
			p = null;
		} catch (IOException e) {
		}
		return p;
	}

	/** 播放声音，loop标记是否循环 */
	public void play(boolean loop) {
		// 逻辑：声音开关判断
		if (GameMain.settingsRecord[0] <= 10)
			return;
		
		if (player == null)
			return;
		try {
			applyVolume();
			// setLoopCount may only be called while the player is not started, so the loop count
			// is set only when a play asks for another one than the last: -1 loops, 1 plays once.
			if (loop == loopPending) {
				player.setLoopCount(loop ? -1 : 1);
				loopPending = !loop;
			}
			player.start();
		} catch (MediaException e) {
		}
	}

	/** 停止播放声音 */
	public void stopPlayback() {
		if (player != null) {
			if (player.getState() == Player.STARTED) {
				try {
					player.stop();
					// Rewinding before deallocating makes the next start begin from the beginning.
					// Nothing is done unless the player is currently STARTED.
					player.setMediaTime(0);
					player.deallocate();
				} catch (MediaException e) {
				}
			}
		}
	}

	/** 销毁播放器，释放资源 */
	public void release() {
		if (player == null)
			return;
		try {
			// Deallocate releases acquired resources before close ends the player for good.
			player.deallocate();
			player.close();
		} catch (Exception e) {
		}
	}

	public void applyVolume() {
		if (player == null)
			return;
		// Settings of 10 or below count as sound off: the level is muted and playback stops.
		if (GameMain.soundVolume > 10) {
			volumeControl.setLevel(GameMain.soundVolume);
		} else {
			volumeControl.setLevel(0);
			stopPlayback();
		}
	}
}
