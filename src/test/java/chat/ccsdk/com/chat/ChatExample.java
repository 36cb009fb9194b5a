/*
 * Runs the chat SDK under Robolectric as a walkthrough. It initialises the SDK, opens a chat,
 * builds the activity that opening requested, injects one agent message through the stub server,
 * then prints the title, the message rows and a PNG of the screen. The main looper is idled after
 * each step so queued UI work runs before the next step reads it.
 */
package chat.ccsdk.com.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valririx.chatshell.stub.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import chat.ChatMessages;
import chat.ccsdk.com.chat.activity.YsServiceActivity;
import chat.ccsdk.com.chat.bean.ChatSessionInfo;
import chat.ccsdk.com.chat.manager.ChatSdkManager;

/** Start of the chat SDK example: initialises the SDK and opens the chat with one team. */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device clock
        ChatSessionInfo config = new ChatSessionInfo();
        config.appId = "example-app";
        config.version = "1.0";
        // init runs before openChat and gives the SDK the app, config, user id and image folder
        // path.
        ChatSdkManager.getInstance().init(app, config, "user-1", new File(app.getFilesDir(), "chat_images").getPath());
        ChatSdkManager.getInstance().openChat(app, "team-example", "客服小美", null, new ChatSdkManager.ChatCallBack() {
            @Override
            public void onResult(boolean success, String msg) {
                System.out.println("callBack: " + success + " " + msg);
            }
        });
        // Robolectric records the intent started through the application, and that intent is used
        // here to build and set up the activity.
        YsServiceActivity activity = Robolectric.buildActivity(YsServiceActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the team's agent greets the user
        ChatServer.agentMessage("team-example", ChatMessages.Message.ContentType.TEXT, "您好，请问有什么可以帮您？");
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("title: " + ((TextView) activity.findViewById(R.id.custom_service_title)).getText());
        // getChildCount covers only the rows the RecyclerView has laid out, not every message.
        RecyclerView list = activity.findViewById(R.id.rv_msg);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("row " + i + ": " + texts(list.getChildAt(i)));
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and draw renders the whole window into
        // it.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        // The path is relative, so the PNG lands under the working directory of the test run.
        File png = new File("target/screens/chat.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }

    /** The visible texts of a row. */
    private static String texts(View view) {
        // Hidden views and their children are skipped, an empty TextView adds nothing, and groups
        // are walked depth first, e.g. a row with two texts prints [a][b].
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().length() > 0 ? "[" + ((TextView) view).getText() + "]" : "";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }
}
