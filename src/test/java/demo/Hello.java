package demo;

/** 测试用的最小程序，作为测试 JAR 的主类 */
public class Hello {
    public static void main(String[] args) {
        System.out.println("hello");
    }
}
