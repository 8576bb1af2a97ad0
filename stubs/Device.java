import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Stand-in for the phone's keypad, touch screen and speaker. Typed lines become the input that
 * Bits reads; the screen is printed as a status line per unit, the gold and the last sound.
 */
public final class Device {
    // frames a command may take before the player is idle again
    static final int SETTLE = 40;

    static void run(BufferedReader in, PrintStream out) throws IOException {
        out.print(screen());
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].matches("[1-9]")) {
                press(w[0].charAt(0) - '1');
            } else if (w[0].equals("tap") && w.length == 3) {
                tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            } else if (w[0].equals("wait") && w.length == 2) {
                for (int i = Integer.parseInt(w[1]); i > 0; i--) {
                    Game.frame();
                }
            } else if (w[0].equals("quit")) {
                return;
            } else {
                out.println("keys 1-9, tap X Y, wait N, quit");
                continue;
            }
            out.print(screen());
        }
    }

    // A key is down for one frame; the frames then run until the player is idle again.
    static void press(int cell) {
        Bits.directionKey = cell;
        Game.frame();
        Bits.directionKey = -1;
        settle();
    }

    static void tap(int x, int y) {
        Bits.touchX = x;
        Bits.touchY = y;
        Bits.touchPressed = true;
        Game.frame();
        Bits.touchPressed = false;
        settle();
    }

    static void settle() {
        for (int i = 0; i < SETTLE && Game.player.kind != 14; i++) {
            Game.frame();
        }
    }

    static String screen() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < Bits.entityCount; i++) {
            if (Bits.entities[i] instanceof Unit u && u.enabled) {
                s.append(String.format("unit %d tile %d,%d state %d hp %d/%d mp %d/%d level %d xp %d/%d%n",
                        u.id, u.x, u.y, u.kind, u.getAttribute(29) >> 8, u.getAttribute(32) >> 8,
                        u.getAttribute(33) >> 8, u.getAttribute(36) >> 8, u.getAttribute(23) >> 8,
                        u.getAttribute(25) >> 8, u.getAttribute(26) >> 8));
                if (u.sprite.drawn != null) {
                    s.append(String.format("  drawn animation %d at %d,%d%n", u.sprite.drawn[2], u.sprite.drawn[0], u.sprite.drawn[1]));
                }
            }
        }
        s.append(String.format("gold %d sound %d message %d%n", Unit.getGold(), Bits.lastSound, Bits.lastMessage));
        return Bits.lost ? s.append("game over\n").toString() : s.toString();
    }
}
