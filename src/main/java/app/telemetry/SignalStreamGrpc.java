/*
 * gRPC bindings for the service "stream.SignalStreamService", which has three streaming methods.
 * SendSignalStream is client-streaming, taking Payload and answering IntMessage.
 * RequestSignalStream is bidirectional, taking BoolMessage and answering Payload.
 * RequestStatusInfo is bidirectional, taking NestedOneof and answering MessageOneof. Method and
 * service descriptors are built lazily under a class lock and cached in volatile fields. Their
 * nano marshallers draw messages from MessageFactory by index. On the server, bindService pairs
 * each descriptor with a MethodHandlers that routes to the implementation by method index; on the
 * client, newStub opens calls through the same descriptors.
 */
package app.telemetry;

import com.google.protobuf.nano.MessageNano;
import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.ServiceDescriptor;
import io.grpc.protobuf.nano.MessageNanoFactory;
import io.grpc.protobuf.nano.NanoUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

public abstract class SignalStreamGrpc
{
    // Creates the request or response message of a method, selected by index
    private static final class MessageFactory implements MessageNanoFactory
    {
        @Override
        public MessageNano newInstance()
        {
            // Indices come in pairs per method, even for the request and odd for the response: 0/1
            // SendSignalStream, 2/3 RequestSignalStream, 4/5 RequestStatusInfo.
            switch (messageType)
            {
            case 0:
                return new Payload();

            case 1:
                return new IntMessage();

            case 2:
                return new BoolMessage();

            case 3:
                return new Payload();

            case 4:
                return new NestedOneof();

            case 5:
                return new MessageOneof();
            }
            // Only indices 0 to 5 are created in this class, so any other value is treated as
            // impossible.
            throw new AssertionError();
        }

        private final int messageType;

        MessageFactory(int messageType)
        {
            this.messageType = messageType;
        }
    }

    // Dispatches a server call to the service method selected by index
    private static final class MethodHandlers
        implements ServerCalls.UnaryMethod, io.grpc.stub.ServerCalls.ServerStreamingMethod, ServerCalls.ClientStreamingMethod, io.grpc.stub.ServerCalls.BidiStreamingMethod
    {

        /**
         * Every method registered in bindService is client or bidi streaming, and those call the
         * observer-returning overload below. This request-taking form belongs to unary and
         * server-streaming calls.
         */
        @Override
        public void invoke(Object request, StreamObserver responseObserver)
        {
            throw new AssertionError();
        }

        @Override
        public StreamObserver invoke(StreamObserver responseObserver)
        {
            // methodId matches the index given in bindService: 0 send, 1 request signal stream, 2
            // request status info.
            switch (methodId)
            {
            case 0:
                return serviceImpl.sendSignalStream(responseObserver);

            case 1:
                return serviceImpl.requestSignalStream(responseObserver);

            case 2:
                return serviceImpl.requestStatusInfo(responseObserver);
            }
            throw new AssertionError();
        }

        private final SignalStreamImplBase serviceImpl;
        private final int methodId;

        MethodHandlers(SignalStreamImplBase serviceImpl, int methodId)
        {
            this.serviceImpl = serviceImpl;
            this.methodId = methodId;
        }
    }

    /**
     * Client stub for the two bidirectional methods; each call returns the observer used to send
     * requests, while responses arrive at the observer passed in.
     */
    public static final class SignalStreamStub extends AbstractStub
    {

        /**
         * AbstractStub calls this to produce copies carrying new call options, such as deadlines,
         * on the same channel.
         */
        @Override
        protected SignalStreamStub build(Channel channel, CallOptions callOptions)
        {
            return new SignalStreamStub(channel, callOptions);
        }

        public StreamObserver requestSignalStream(StreamObserver responseObserver)
        {
            return ClientCalls.asyncBidiStreamingCall(getChannel().newCall(SignalStreamGrpc.getRequestSignalStreamMethod(), getCallOptions()), responseObserver);
        }

        public StreamObserver requestStatusInfo(StreamObserver responseObserver)
        {
            return ClientCalls.asyncBidiStreamingCall(getChannel().newCall(SignalStreamGrpc.getRequestStatusInfoMethod(), getCallOptions()), responseObserver);
        }

        private SignalStreamStub(Channel channel)
        {
            super(channel);
        }

        private SignalStreamStub(Channel channel, CallOptions callOptions)
        {
            super(channel, callOptions);
        }
    }

    public static abstract class SignalStreamImplBase
        implements BindableService
    {

        @Override
        public final ServerServiceDefinition bindService()
        {
            // Each MethodHandlers index must agree with the switch in MethodHandlers.invoke, or
            // calls reach the wrong implementation method.
            return ServerServiceDefinition.builder(getServiceDescriptor()).addMethod(getSendSignalStreamMethod(), ServerCalls.asyncClientStreamingCall(new MethodHandlers(this, 0))).addMethod(getRequestSignalStreamMethod(), ServerCalls.asyncBidiStreamingCall(new MethodHandlers(this, 1))).addMethod(getRequestStatusInfoMethod(), ServerCalls.asyncBidiStreamingCall(new MethodHandlers(this, 2))).build();
        }

        /**
         * Unless overridden, replies to the client with UNIMPLEMENTED status; the other two
         * methods are abstract and must be supplied.
         */
        public StreamObserver sendSignalStream(StreamObserver responseObserver)
        {
            return ServerCalls.asyncUnimplementedStreamingCall(SignalStreamGrpc.getSendSignalStreamMethod(), responseObserver);
        }

        public abstract StreamObserver requestSignalStream(StreamObserver streamobserver);

        public abstract StreamObserver requestStatusInfo(StreamObserver streamobserver);

        public SignalStreamImplBase()
        {
        }
    }


    public static MethodDescriptor getSendSignalStreamMethod()
    {
        MethodDescriptor methoddescriptor = sendSignalStreamMethod;
        // Double-checked locking: the unlocked read returns quickly once built. The re-read under
        // the lock stops two threads from each building a descriptor, and volatile makes the
        // finished object visible to other threads.
        if (methoddescriptor == null)
            synchronized (SignalStreamGrpc.class)
            {
                methoddescriptor = sendSignalStreamMethod;
                if (methoddescriptor == null)
                    sendSignalStreamMethod = methoddescriptor = MethodDescriptor.newBuilder().setType(MethodDescriptor.MethodType.CLIENT_STREAMING).setFullMethodName(MethodDescriptor.generateFullMethodName("stream.SignalStreamService", "SendSignalStream")).setSampledToLocalTracing(true).setRequestMarshaller(NanoUtils.marshaller(new MessageFactory(0))).setResponseMarshaller(NanoUtils.marshaller(new MessageFactory(1))).build();
            }
        return methoddescriptor;
    }

    public static MethodDescriptor getRequestSignalStreamMethod()
    {
        MethodDescriptor methoddescriptor = requestSignalStreamMethod;
        if (methoddescriptor == null)
            synchronized (SignalStreamGrpc.class)
            {
                methoddescriptor = requestSignalStreamMethod;
                if (methoddescriptor == null)
                    requestSignalStreamMethod = methoddescriptor = MethodDescriptor.newBuilder().setType(MethodDescriptor.MethodType.BIDI_STREAMING).setFullMethodName(MethodDescriptor.generateFullMethodName("stream.SignalStreamService", "RequestSignalStream")).setSampledToLocalTracing(true).setRequestMarshaller(NanoUtils.marshaller(new MessageFactory(2))).setResponseMarshaller(NanoUtils.marshaller(new MessageFactory(3))).build();
            }
        return methoddescriptor;
    }

    public static MethodDescriptor getRequestStatusInfoMethod()
    {
        MethodDescriptor methoddescriptor = requestStatusInfoMethod;
        if (methoddescriptor == null)
            synchronized (SignalStreamGrpc.class)
            {
                methoddescriptor = requestStatusInfoMethod;
                if (methoddescriptor == null)
                    requestStatusInfoMethod = methoddescriptor = MethodDescriptor.newBuilder().setType(MethodDescriptor.MethodType.BIDI_STREAMING).setFullMethodName(MethodDescriptor.generateFullMethodName("stream.SignalStreamService", "RequestStatusInfo")).setSampledToLocalTracing(true).setRequestMarshaller(NanoUtils.marshaller(new MessageFactory(4))).setResponseMarshaller(NanoUtils.marshaller(new MessageFactory(5))).build();
            }
        return methoddescriptor;
    }

    public static SignalStreamStub newStub(Channel channel)
    {
        return new SignalStreamStub(channel);
    }

    public static ServiceDescriptor getServiceDescriptor()
    {
        // Builds the three method descriptors while holding the class lock; their getters take the
        // same monitor, which Java locks allow a thread to re-enter.
        ServiceDescriptor servicedescriptor = serviceDescriptor;
        if (servicedescriptor == null)
            synchronized (SignalStreamGrpc.class)
            {
                servicedescriptor = serviceDescriptor;
                if (servicedescriptor == null)
                    serviceDescriptor = servicedescriptor = ServiceDescriptor.newBuilder("stream.SignalStreamService").addMethod(getSendSignalStreamMethod()).addMethod(getRequestSignalStreamMethod()).addMethod(getRequestStatusInfoMethod()).build();
            }
        return servicedescriptor;
    }

    /**
     * Each is null until first requested, then fixed for the life of the class.
     */
    private static volatile ServiceDescriptor serviceDescriptor;
    private static volatile MethodDescriptor sendSignalStreamMethod;
    private static volatile MethodDescriptor requestSignalStreamMethod;
    private static volatile MethodDescriptor requestStatusInfoMethod;

}
