/*
 * Pressing the right soft key on the start menu must clear the midlet's running flag within the
 * wait.
 */
import org.junit.Test;

public class ExitTest {
	@Test
	public void backInTheMenuLeavesTheGame() throws Exception {
		final GameMidlet midlet = Phone.start(0);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.field(midlet, "running").equals(Boolean.FALSE);
			}
		});
	}
}
