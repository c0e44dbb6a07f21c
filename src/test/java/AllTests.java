import org.junit.runner.RunWith;
import org.junit.runners.Suite.SuiteClasses;

/**
 * Все тесты, в одном запуске игры: сначала задачи игрока по порядку, затем правила.
 */
@RunWith(PhoneSuite.class)
@SuiteClasses({ JobsTest.class, RulesTest.class, ExitTest.class })
public class AllTests {
}
