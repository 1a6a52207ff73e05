// The style type UiConstants declares (a BaseItem with nothing of its own).
public class Style extends BaseItem
{
}
