package com.galdalor.sagevt;

import com.galdalor.screenrecorder.SGLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ApkIO implements InvocationHandler {
    private Socket socket = null;
    private ObjectOutputStream oos = null;
    private ObjectInputStream ois = null;
    private int connect(){
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", 25112));
            SGLog.msg("adb io connect success");
            oos = new ObjectOutputStream(socket.getOutputStream());
            socket.shutdownInput();
        } catch (IOException e) {
            SGLog.msg(e.toString());
            e.printStackTrace();
            return -1;
        }
        return 0;
    }
    public int deleteClient(){
        try {
            socket.close();
        } catch (Exception ignored){}
        try{
            oos.close();
        } catch (Exception ignored){}
        try{
            ois.close();
        } catch (Exception ignored){}

        return 0;
    }
    public IOInterface newClientInstance(){
        if(connect() == 0){
            return (IOInterface)Proxy.newProxyInstance(IOInterface.class.getClassLoader(),
                    new Class[]{IOInterface.class}, this);
        }
        return null;
    }


    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        try{
            oos.writeUTF(method.getName());
            oos.writeObject(method.getParameterTypes());
            oos.writeObject(args);
            return 0;
        }catch (IOException e){
            SGLog.msg("IOException e:" + e.toString());
        }
        return -2;
    }
}
